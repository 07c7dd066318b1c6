// Stand-in for the XML worker's pipeline base (outside code): a pipeline gets the start tag, text,
// processing instruction and end tag events that the worker (driven by the JDK SAX parser) hands to
// it and then to the pipelines after it (getNext()); its context lives in the WorkerContext under
// getContextKey(). No outside library behind it.
package com.itextpdf.tool.xml.pipeline;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.WorkerContext;

public abstract class AbstractPipeline {

    private final AbstractPipeline next;

    public AbstractPipeline(AbstractPipeline next) {
        this.next = next;
    }

    public AbstractPipeline getNext() {
        return next;
    }

    public String getContextKey() {
        return getClass().getName();
    }

    /**
     * Called once before the first event; puts the pipeline's context under its key.
     */
    public void init(WorkerContext context) {
    }

    public void open(WorkerContext context, Tag t) {
    }

    public void content(WorkerContext context, Tag t, String content) {
    }

    public void processingInstruction(WorkerContext context, String target, String data) {
    }

    public void close(WorkerContext context, Tag t) {
    }
}

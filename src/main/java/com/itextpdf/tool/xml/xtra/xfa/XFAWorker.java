package com.itextpdf.tool.xml.xtra.xfa;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.WorkerContext;
import com.itextpdf.tool.xml.parser.XMLParserListener;
import com.itextpdf.tool.xml.pipeline.AbstractPipeline;

import java.util.Map;

/**
 * The XML worker of the flattener: it turns parser events into tags and hands them to one pipeline
 * (and the pipelines after it). The worker context is kept per thread until closeWorkerContext.
 */
public class XFAWorker implements XMLParserListener {

    private static final ThreadLocal<WorkerContext> CONTEXT = new ThreadLocal<WorkerContext>();

    private final AbstractPipeline pipeline;
    private Tag current;

    public XFAWorker(AbstractPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public WorkerContext getWorkerContext() {
        WorkerContext context = CONTEXT.get();
        if (context == null) {
            context = new WorkerContext();
            CONTEXT.set(context);
        }
        return context;
    }

    public static void closeWorkerContext() {
        CONTEXT.remove();
    }

    @Override
    public void init() {
        for (AbstractPipeline p = pipeline; p != null; p = p.getNext()) {
            p.init(getWorkerContext());
        }
    }

    @Override
    public void startElement(String tag, Map<String, String> attributes, String ns) {
        Tag t = new Tag(tag, attributes, ns);
        t.setParent(current);
        current = t;
        for (AbstractPipeline p = pipeline; p != null; p = p.getNext()) {
            p.open(getWorkerContext(), t);
        }
    }

    @Override
    public void endElement(String tag, String ns) {
        if (current != null) {
            for (AbstractPipeline p = pipeline; p != null; p = p.getNext()) {
                p.close(getWorkerContext(), current);
            }
            current = current.getParent();
        }
    }

    @Override
    public void text(String text) {
        if (current != null) {
            for (AbstractPipeline p = pipeline; p != null; p = p.getNext()) {
                p.content(getWorkerContext(), current, text);
            }
        }
    }

    @Override
    public void processingInstruction(String target, String data) {
        for (AbstractPipeline p = pipeline; p != null; p = p.getNext()) {
            p.processingInstruction(getWorkerContext(), target, data);
        }
    }

    @Override
    public void close() {
    }
}

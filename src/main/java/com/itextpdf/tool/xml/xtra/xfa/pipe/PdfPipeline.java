/*
 * Collects the text of the chunk elements while the packet is read, counting nesting depth so that
 * decoding happens once, when the outermost element closes. The bytes become a PdfReader set on
 * the flattener context; an IOException from reading them is rethrown as RuntimeWorkerException.
 */
package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.WorkerContext;
import com.itextpdf.tool.xml.exceptions.RuntimeWorkerException;
import com.itextpdf.tool.xml.pipeline.AbstractPipeline;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * Reads an XDP's pdf packet: the base64 text of its document chunks becomes the flattener
 * context's reader.
 */
public class PdfPipeline extends AbstractPipeline {

    private final FlattenerContext flattenerContext;
    private final StringBuilder base64 = new StringBuilder();
    /**
     * Number of elements open; it falls back to 0 only when the packet's outermost element closes.
     */
    private int depth;

    public PdfPipeline(AbstractPipeline next, FlattenerContext flattenerContext) {
        super(next);
        this.flattenerContext = flattenerContext;
    }

    @Override
    public void open(WorkerContext context, Tag t) {
        depth++;
    }

    @Override
    public void content(WorkerContext context, Tag t, String content) {
        if ("chunk".equals(t.getName())) {
            // Trimming drops the whitespace around each chunk's text, so text from several content
            // calls or chunks joins into one base64 string.
            base64.append(content.trim());
        }
    }

    @Override
    public void close(WorkerContext context, Tag t) {
        if (--depth == 0 && base64.length() > 0) {
            try {
                // The MIME decoder skips line breaks and other characters outside the base64
                // alphabet, which may still sit inside the text.
                byte[] pdf = Base64.getMimeDecoder().decode(base64.toString());
                flattenerContext.setReader(new PdfReader(new ByteArrayInputStream(pdf)));
            } catch (IOException e) {
                throw new RuntimeWorkerException(e);
            }
            // Emptying the buffer lets a later packet on the same pipeline decode only its own
            // chunks.
            base64.setLength(0);
        }
    }
}

package com.itextpdf.tool.xml.xtra.xfa.util;

import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;

/**
 * A canvas for nodes that are invisible but take space: it accepts every drawing operation on the
 * context's void writer, and its content never reaches a page.
 */
public class PdfCanvasForInvisibleElements extends PdfContentByte {

    private final FlattenerContext flattenerContext;

    public PdfCanvasForInvisibleElements(FlattenerContext flattenerContext) {
        super(flattenerContext.getVoidPdfWriter());
        this.flattenerContext = flattenerContext;
    }

    @Override
    public PdfContentByte getDuplicate(boolean inheritGraphicState) {
        return new PdfCanvasForInvisibleElements(flattenerContext);
    }

    @Override
    public void add(PdfContentByte other) {
        // whatever lands here stays off the page
    }
}

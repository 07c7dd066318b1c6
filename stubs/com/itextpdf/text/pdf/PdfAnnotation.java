// Stand-in for the PDF library's annotation: wraps OpenPDF's com.lowagie.text.pdf.PdfAnnotation; entries are
// put through the PdfDictionary stand-in.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Rectangle;

public class PdfAnnotation extends PdfDictionary {

    public PdfAnnotation(PdfWriter writer, Rectangle rect) {
        super(new com.lowagie.text.pdf.PdfAnnotation(writer.w, rect));
    }

    com.lowagie.text.pdf.PdfAnnotation annotation() {
        return (com.lowagie.text.pdf.PdfAnnotation) base;
    }
}

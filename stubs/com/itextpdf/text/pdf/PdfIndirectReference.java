// Stand-in for the PDF library's indirect reference: wraps OpenPDF's com.lowagie.text.pdf.PdfIndirectReference.
package com.itextpdf.text.pdf;

public class PdfIndirectReference extends PdfObject {

    PdfIndirectReference(com.lowagie.text.pdf.PdfIndirectReference base) {
        super(base);
    }

    public int getNumber() {
        return ((com.lowagie.text.pdf.PdfIndirectReference) base).getNumber();
    }
}

// Stand-in for the PDF library's extended graphic state: wraps OpenPDF's com.lowagie.text.pdf.PdfGState.
package com.itextpdf.text.pdf;

public class PdfGState extends PdfDictionary {

    public PdfGState() {
        super(new com.lowagie.text.pdf.PdfGState());
    }

    com.lowagie.text.pdf.PdfGState gState() {
        return (com.lowagie.text.pdf.PdfGState) base;
    }

    public void setFillOpacity(float opacity) {
        gState().setFillOpacity(opacity);
    }
}

// Stand-in for the PDF library's PDF string: wraps OpenPDF's com.lowagie.text.pdf.PdfString.
package com.itextpdf.text.pdf;

public class PdfString extends PdfObject {

    public PdfString(String value) {
        this(new com.lowagie.text.pdf.PdfString(value, com.lowagie.text.pdf.PdfObject.TEXT_UNICODE));
    }

    PdfString(com.lowagie.text.pdf.PdfString base) {
        super(base);
    }

    /**
     * The string's text, decoded from PDFDocEncoding or UTF-16.
     */
    @Override
    public String toString() {
        return ((com.lowagie.text.pdf.PdfString) base).toUnicodeString();
    }
}

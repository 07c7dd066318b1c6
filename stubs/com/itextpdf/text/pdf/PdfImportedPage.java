// Stand-in for the PDF library's imported page: wraps OpenPDF's com.lowagie.text.pdf.PdfImportedPage.
package com.itextpdf.text.pdf;

public class PdfImportedPage extends PdfTemplate {

    private final PdfReader reader;
    private final int pageNumber;

    PdfImportedPage(com.lowagie.text.pdf.PdfImportedPage page, PdfWriter writer, PdfReader reader, int pageNumber) {
        super(page, writer);
        this.reader = reader;
        this.pageNumber = pageNumber;
    }

    /**
     * The source page's /Rotate: 0, 90, 180 or 270.
     */
    public int getRotation() {
        return reader.reader.getPageRotation(pageNumber);
    }
}

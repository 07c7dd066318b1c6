// Stand-in for the PDF library's imported page: wraps OpenPDF's com.lowagie.text.pdf.PdfImportedPage.
package com.itextpdf.text.pdf;

public class PdfImportedPage extends PdfTemplate {

    private final PdfReader reader;

    PdfImportedPage(com.lowagie.text.pdf.PdfImportedPage page, PdfReader reader) {
        super(page);
        this.reader = reader;
    }

    /**
     * The source page's /Rotate: 0, 90, 180 or 270.
     */
    public int getRotation() {
        return reader.reader.getPageRotation(((com.lowagie.text.pdf.PdfImportedPage) cb).getPageNumber());
    }
}

// Stand-in for the PDF library's PDF stream: wraps OpenPDF's com.lowagie.text.pdf.PdfStream.
package com.itextpdf.text.pdf;

public class PdfStream extends PdfDictionary {

    PdfStream(com.lowagie.text.pdf.PdfStream base) {
        super(base);
    }
}

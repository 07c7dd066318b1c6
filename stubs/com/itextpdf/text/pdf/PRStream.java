// Stand-in for the PDF library's stream read from a file: wraps OpenPDF's com.lowagie.text.pdf.PRStream.
package com.itextpdf.text.pdf;

public class PRStream extends PdfStream {

    PRStream(com.lowagie.text.pdf.PRStream base) {
        super(base);
    }
}

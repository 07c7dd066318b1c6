// Stand-in for the PDF library's AcroForm read from a file: wraps OpenPDF's com.lowagie.text.pdf.PRAcroForm.
package com.itextpdf.text.pdf;

public class PRAcroForm extends PdfDictionary {

    PRAcroForm(com.lowagie.text.pdf.PRAcroForm base) {
        super(base);
    }
}

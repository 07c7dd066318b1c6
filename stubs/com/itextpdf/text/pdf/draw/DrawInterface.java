// Stand-in for the PDF library's drawing callback: draws onto a PdfContentByte, which hands on to OpenPDF.
package com.itextpdf.text.pdf.draw;

import com.itextpdf.text.pdf.PdfContentByte;

public interface DrawInterface {

    void draw(PdfContentByte canvas, float llx, float lly, float urx, float ury, float y);
}

// Stand-in for the PDF library's template (form XObject): wraps OpenPDF's com.lowagie.text.pdf.PdfTemplate.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Rectangle;

public class PdfTemplate extends PdfContentByte {

    PdfTemplate(com.lowagie.text.pdf.PdfTemplate template) {
        super(template);
    }

    com.lowagie.text.pdf.PdfTemplate template() {
        return (com.lowagie.text.pdf.PdfTemplate) cb;
    }

    public Rectangle getBoundingBox() {
        return new Rectangle(template().getBoundingBox());
    }

    public void setBoundingBox(com.lowagie.text.Rectangle boundingBox) {
        template().setBoundingBox(boundingBox);
    }

    public void setMatrix(float a, float b, float c, float d, float e, float f) {
        template().setMatrix(a, b, c, d, e, f);
    }
}

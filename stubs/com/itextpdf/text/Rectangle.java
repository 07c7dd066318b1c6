// Stand-in for the PDF library's rectangle: hands on to OpenPDF's com.lowagie.text.Rectangle.
package com.itextpdf.text;

public class Rectangle extends com.lowagie.text.Rectangle {

    public Rectangle(float llx, float lly, float urx, float ury) {
        super(llx, lly, urx, ury);
    }

    public Rectangle(com.lowagie.text.Rectangle rect) {
        super(rect);
    }
}

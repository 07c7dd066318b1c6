// Stand-in for the PDF library's font: size and colour around a BaseFont, which hands on to OpenPDF's
// com.lowagie.text.pdf.BaseFont. Style values are those of OpenPDF's com.lowagie.text.Font.
package com.itextpdf.text;

import com.itextpdf.text.pdf.BaseFont;

public class Font {

    public static final int NORMAL = com.lowagie.text.Font.NORMAL;
    public static final int BOLD = com.lowagie.text.Font.BOLD;
    public static final int ITALIC = com.lowagie.text.Font.ITALIC;
    public static final int BOLDITALIC = com.lowagie.text.Font.BOLDITALIC;

    private BaseFont baseFont;
    private float size = com.lowagie.text.Font.DEFAULTSIZE;
    private BaseColor color;

    public Font() {
    }

    public Font(BaseFont baseFont, float size, BaseColor color) {
        this.baseFont = baseFont;
        this.size = size;
        this.color = color;
    }

    public BaseFont getBaseFont() {
        return baseFont;
    }

    public float getSize() {
        return size;
    }

    public BaseColor getColor() {
        return color;
    }
}

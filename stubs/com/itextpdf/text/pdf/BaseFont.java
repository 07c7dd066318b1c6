// Stand-in for the PDF library's base font: wraps OpenPDF's com.lowagie.text.pdf.BaseFont.
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

/**
 * Unlike iText's abstract BaseFont, this stub is a concrete wrapper whose methods all hand on to
 * the wrapped OpenPDF font, so names, widths, ascents and descents are OpenPDF's.
 */
public class BaseFont {

    public static final String IDENTITY_H = com.lowagie.text.pdf.BaseFont.IDENTITY_H;
    public static final String CP1252 = com.lowagie.text.pdf.BaseFont.CP1252;
    public static final String WINANSI = com.lowagie.text.pdf.BaseFont.WINANSI;

    final com.lowagie.text.pdf.BaseFont base;

    BaseFont(com.lowagie.text.pdf.BaseFont base) {
        this.base = base;
    }

    public static BaseFont createFont(String name, String encoding, boolean embedded) throws DocumentException, IOException {
        try {
            return new BaseFont(com.lowagie.text.pdf.BaseFont.createFont(name, encoding, embedded));
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    /**
     * The font a document holds at the reference, as OpenPDF's DocumentFont.
     */
    public static BaseFont createFont(PdfIndirectReference fontRef) {
        return new BaseFont(com.lowagie.text.pdf.BaseFont.createFont(
                (com.lowagie.text.pdf.PRIndirectReference) fontRef.base));
    }

    public String getPostscriptFontName() {
        return base.getPostscriptFontName();
    }

    public float getWidthPoint(String text, float fontSize) {
        return base.getWidthPoint(text, fontSize);
    }

    public float getAscentPoint(String text, float fontSize) {
        return base.getAscentPoint(text, fontSize);
    }

    public float getDescentPoint(String text, float fontSize) {
        return base.getDescentPoint(text, fontSize);
    }
}

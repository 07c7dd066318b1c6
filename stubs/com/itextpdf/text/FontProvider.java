// Stand-in for the PDF library's font provider: the lookup a font resolver implements (fonts hand on to OpenPDF
// through BaseFont).
package com.itextpdf.text;

public interface FontProvider {

    Font getFont(String fontName, String encoding, boolean embedded, float size, int style, BaseColor color);
}

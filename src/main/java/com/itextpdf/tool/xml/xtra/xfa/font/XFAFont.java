package com.itextpdf.tool.xml.xtra.xfa.font;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontProvider;
import com.itextpdf.text.pdf.BaseFont;

/**
 * A font of an XFA typeface, taken from the flattener's font provider.
 */
public class XFAFont extends Font {

    public XFAFont(String typeface, float size, FontProvider fontProvider) {
        super(fontProvider.getFont(typeface, BaseFont.CP1252, false, size, Font.NORMAL, BaseColor.BLACK).getBaseFont(),
                size, BaseColor.BLACK);
    }
}

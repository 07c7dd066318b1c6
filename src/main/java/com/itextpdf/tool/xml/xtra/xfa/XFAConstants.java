package com.itextpdf.tool.xml.xtra.xfa;

/**
 * Constants shared by the XFA flattener parts.
 */
public final class XFAConstants {

    /**
     * The typeface XFA uses when a font node names none.
     */
    public static final String DEFAULT_FONTFAMILY = "Courier";

    /**
     * Line height as a multiple of the font size.
     */
    public static final float DEFAULT_LEADING_MULTIPLIER = 1.2f;

    private XFAConstants() {
    }
}

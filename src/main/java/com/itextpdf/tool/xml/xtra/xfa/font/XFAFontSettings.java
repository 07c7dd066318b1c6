package com.itextpdf.tool.xml.xtra.xfa.font;

/**
 * Settings for the fonts the flattener looks up.
 */
public class XFAFontSettings {

    private boolean useDocumentNotXFAFonts;

    /**
     * @return true when fonts from the pages' resources are offered as well as the AcroForm's
     */
    public boolean isUseDocumentNotXFAFonts() {
        return useDocumentNotXFAFonts;
    }

    public XFAFontSettings setUseDocumentNotXFAFonts(boolean useDocumentNotXFAFonts) {
        this.useDocumentNotXFAFonts = useDocumentNotXFAFonts;
        return this;
    }
}

package com.itextpdf.tool.xml.xtra.xfa.font;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontProvider;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PRAcroForm;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the fonts of XFA typefaces: fonts of the AcroForm's /DR (and of page resources added
 * with {@link #addFonts}) by their family and style, otherwise the standard fonts. A typeface
 * that is not found falls back to the standard font of the same style, serif typefaces to Times,
 * monospaced ones to Courier and all others to Helvetica.
 */
public class XFAFontProvider implements FontProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(XFAFontProvider.class);
    private static final String[][] STANDARD = {
            {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"},
            {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"},
            {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"}};

    /**
     * Fonts of the document by family key and style (0 plain, 1 bold, 2 italic, 3 both).
     */
    private final Map<String, BaseFont[]> documentFonts = new HashMap<String, BaseFont[]>();
    private final Map<String, BaseFont> standardFonts = new HashMap<String, BaseFont>();

    public XFAFontProvider(PRAcroForm acroForm, XFAFontSettings settings) {
        if (acroForm != null) {
            PdfDictionary resources = acroForm.getAsDict(PdfName.DR);
            if (resources != null && resources.getAsDict(PdfName.FONT) != null) {
                addFonts(resources.getAsDict(PdfName.FONT));
            }
        }
    }

    /**
     * Adds the fonts of a resources' /Font dictionary. Standard 14 fonts are made anew, others
     * are used as the document holds them.
     */
    public void addFonts(PdfDictionary fontDictionary) {
        for (PdfName key : fontDictionary.getKeys()) {
            PdfObject reference = fontDictionary.get(key);
            PdfDictionary fontObject = fontDictionary.getAsDict(key);
            PdfName baseFontName = fontObject == null ? null : fontObject.getAsName(PdfName.BASEFONT);
            if (baseFontName == null || !(reference instanceof PdfIndirectReference)) {
                continue;
            }
            String name = baseFontName.toString().substring(1);
            name = name.substring(name.indexOf('+') + 1);
            try {
                BaseFont font = isStandard(name) ? standard(name)
                        : BaseFont.createFont((PdfIndirectReference) reference);
                int dash = Math.max(name.indexOf('-'), name.indexOf(','));
                String family = dash < 0 ? name : name.substring(0, dash);
                String style = (dash < 0 ? "" : name.substring(dash)).toLowerCase();
                int index = (style.contains("bold") || style.contains("black") ? 1 : 0)
                        + (style.contains("italic") || style.contains("oblique") ? 2 : 0);
                BaseFont[] styles = documentFonts.get(familyKey(family));
                if (styles == null) {
                    styles = new BaseFont[4];
                    documentFonts.put(familyKey(family), styles);
                }
                if (styles[index] == null) {
                    styles[index] = font;
                }
            } catch (Exception e) {
                LOGGER.warn("The font " + name + " of the document cannot be used.", e);
            }
        }
    }

    /**
     * @param style a Font style; bold and italic choose the font, a negative style counts as normal
     */
    @Override
    public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, BaseColor color) {
        int index = style < 0 ? 0 : (style & Font.BOLD) / Font.BOLD + (style & Font.ITALIC) / Font.ITALIC * 2;
        BaseFont[] styles = fontname == null ? null : documentFonts.get(familyKey(fontname));
        try {
            if (styles != null && styles[index] != null) {
                return new Font(styles[index], size, color);
            }
            String key = fontname == null ? "" : familyKey(fontname);
            int family = key.startsWith("courier") || key.contains("mono") || key.equals("consolas") ? 2
                    : (key.startsWith("times") || key.contains("serif") && !key.contains("sans")
                    || key.equals("georgia") || key.contains("garamond") ? 1 : 0);
            return new Font(standard(STANDARD[family][index]), size, color);
        } catch (Exception e) {
            throw new IllegalStateException("A standard font cannot be created.", e);
        }
    }

    private BaseFont standard(String name) throws Exception {
        BaseFont font = standardFonts.get(name);
        if (font == null) {
            font = BaseFont.createFont(name, BaseFont.CP1252, false);
            standardFonts.put(name, font);
        }
        return font;
    }

    private static boolean isStandard(String name) {
        for (String[] family : STANDARD) {
            for (String standard : family) {
                if (standard.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * "Times New Roman" and "TimesNewRomanPS" both give "timesnewroman".
     */
    private static String familyKey(String family) {
        String key = family.replace(" ", "").toLowerCase();
        return key.endsWith("ps") || key.endsWith("mt") ? key.substring(0, key.length() - 2) : key;
    }
}

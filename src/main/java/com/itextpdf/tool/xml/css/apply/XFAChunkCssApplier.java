package com.itextpdf.tool.xml.css.apply;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontProvider;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.tool.xml.css.CssUtils;
import com.itextpdf.tool.xml.xtra.xfa.element.TextDrawer;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives a chunk of rich text the font its CSS properties describe (font-family, font-size,
 * font-weight, font-style, color), taken from the XFA font provider. Properties that are not
 * set keep the chunk's own values.
 */
public class XFAChunkCssApplier {

    private final FontProvider fontProvider;

    public XFAChunkCssApplier(FontProvider fontProvider) {
        this.fontProvider = fontProvider;
    }

    /**
     * The CSS is also kept on the chunk (attribute {@link TextDrawer#CSS}), so the drawer applies it
     * over the font of the node; a chunk without a font of its own and without a font-family keeps
     * no font here.
     */
    public Chunk apply(Chunk chunk, Map<String, String> css) {
        chunk.getAttributes().put(TextDrawer.CSS, new HashMap<String, String>(css));
        Font font = chunk.getFont();
        String family = css.get("font-family");
        if (family != null) {
            family = family.split(",")[0].trim().replace("'", "").replace("\"", "");
        } else if (font != null && font.getBaseFont() != null) {
            family = font.getBaseFont().getPostscriptFontName().split("[-,]")[0];
        } else {
            return chunk;
        }
        if (font == null) {
            font = new Font(null, 10, Font.NORMAL, BaseColor.BLACK);
        }
        float size = css.get("font-size") != null
                ? CssUtils.getInstance().parsePxInCmMmPcToPt(css.get("font-size"), "pt") : font.getSize();
        int style = Math.max(font.getStyle(), 0);
        String weight = css.get("font-weight");
        if (weight != null) {
            boolean bold = "bold".equals(weight) || "bolder".equals(weight)
                    || weight.matches("[6-9]00");
            style = bold ? style | Font.BOLD : style & ~Font.BOLD;
        }
        String posture = css.get("font-style");
        if (posture != null) {
            style = "italic".equals(posture) || "oblique".equals(posture) ? style | Font.ITALIC : style & ~Font.ITALIC;
        }
        BaseColor color = font.getColor();
        String value = css.get("color");
        if (value != null && value.matches("#[0-9a-fA-F]{6}")) {
            int rgb = Integer.parseInt(value.substring(1), 16);
            color = new BaseColor(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
        } else if (value != null) {
            color = XFAUtil.parseXfaColor(value.replaceAll("[^0-9,.]", ""));
        }
        chunk.setFont(fontProvider.getFont(family, BaseFont.CP1252, false, size, style, color));
        return chunk;
    }
}

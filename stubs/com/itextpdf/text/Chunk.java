// Stand-in for the PDF library's chunk: a run of text with one font and its attributes (plain JDK; the glyph
// work hands on to OpenPDF through BaseFont).
package com.itextpdf.text;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Chunk implements Element {

    /** Content of a chunk that advances to the next tab stop. */
    public static final String TABBING = "\t";
    /** Attribute key of the chunk's TabSettings. */
    public static final String TABSETTINGS = "TABSETTINGS";
    /** Attribute key of the background: an Object[] of the colour and float[] {left, bottom, right, top} extras. */
    public static final String BACKGROUND = "BACKGROUND";

    private final String content;
    private Font font = new Font();
    private final HashMap<String, Object> attributes = new HashMap<String, Object>();

    public Chunk(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public HashMap<String, Object> getAttributes() {
        return attributes;
    }

    public Chunk setBackground(BaseColor color, float extraLeft, float extraBottom, float extraRight, float extraTop) {
        attributes.put(BACKGROUND, new Object[] { color, new float[] { extraLeft, extraBottom, extraRight, extraTop } });
        return this;
    }

    @Override
    public List<Chunk> getChunks() {
        return Collections.singletonList(this);
    }
}

// Stand-in for the PDF library's phrase: a list of elements (plain JDK; the glyph work hands on to OpenPDF
// through BaseFont).
package com.itextpdf.text;

import java.util.ArrayList;
import java.util.List;

public class Phrase extends ArrayList<Element> implements Element {

    public Phrase() {
    }

    public Phrase(Chunk chunk) {
        add(chunk);
    }

    /**
     * Keeps nothing: the text drawer takes tab stops from the tab chunk's Chunk.TABSETTINGS attribute,
     * which the caller sets too.
     */
    public void setTabSettings(TabSettings tabSettings) {
    }

    @Override
    public List<Chunk> getChunks() {
        List<Chunk> chunks = new ArrayList<Chunk>();
        for (Element element : this) {
            chunks.addAll(element.getChunks());
        }
        return chunks;
    }
}

// Stand-in for the PDF library's phrase: a list of elements with tab settings (plain JDK; the glyph work hands
// on to OpenPDF through BaseFont).
package com.itextpdf.text;

import java.util.ArrayList;
import java.util.List;

public class Phrase extends ArrayList<Element> implements Element {

    private TabSettings tabSettings;

    public Phrase() {
    }

    public Phrase(Chunk chunk) {
        add(chunk);
    }

    public void setTabSettings(TabSettings tabSettings) {
        this.tabSettings = tabSettings;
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

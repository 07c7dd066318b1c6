package com.itextpdf.tool.xml.css.apply;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.FontProvider;
import com.itextpdf.tool.xml.xtra.xfa.element.TextDrawer;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the CSS properties of a chunk of rich text on the chunk (attribute {@link TextDrawer#CSS});
 * the text drawer applies them over the font of the node that shows the text.
 */
public class XFAChunkCssApplier {

    public XFAChunkCssApplier(FontProvider fontProvider) {
    }

    public void apply(Chunk chunk, Map<String, String> css) {
        chunk.getAttributes().put(TextDrawer.CSS, new HashMap<String, String>(css));
    }
}

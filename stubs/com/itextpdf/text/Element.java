// Stand-in for the PDF library's text element: the chunks that make up a phrase or chunk (plain JDK lists; the
// glyph work hands on to OpenPDF through BaseFont).
package com.itextpdf.text;

import java.util.List;

public interface Element {

    List<Chunk> getChunks();
}

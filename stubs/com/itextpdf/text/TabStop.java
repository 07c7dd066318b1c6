// Stand-in for the PDF library's tab stop: a position with a leader drawn up to it (drawing hands on to
// OpenPDF through PdfContentByte).
package com.itextpdf.text;

import com.itextpdf.text.pdf.draw.DrawInterface;

public class TabStop {

    private final float position;
    private final DrawInterface leader;

    public TabStop(float position, DrawInterface leader) {
        this.position = position;
        this.leader = leader;
    }

    public float getPosition() {
        return position;
    }

    public DrawInterface getLeader() {
        return leader;
    }
}

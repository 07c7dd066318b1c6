package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

/**
 * What placing an element in an area gave: all of it, a part of it, or nothing, and its rectangle.
 */
public class PositionResult {

    public enum State {
        FULL_CONTENT, CONTENT_PART, NO_CONTENT
    }

    private final State state;
    private final XFARectangle rect;

    public PositionResult(State state, XFARectangle rect) {
        this.state = state;
        this.rect = rect;
    }

    public State getState() {
        return state;
    }

    public XFARectangle getRect() {
        return rect;
    }
}

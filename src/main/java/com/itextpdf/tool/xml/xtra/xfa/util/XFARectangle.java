package com.itextpdf.tool.xml.xtra.xfa.util;

import java.util.List;

/**
 * A box in page space: left edge, top edge, width and height. Any of them may be unknown (null)
 * while layout is still working it out.
 */
public class XFARectangle implements Cloneable {

    private Float llx;
    private Float ury;
    private Float width;
    private Float height;

    public XFARectangle(Float llx, Float ury, Float width, Float height) {
        this.llx = llx;
        this.ury = ury;
        this.width = width;
        this.height = height;
    }

    public Float getLlx() {
        return llx;
    }

    public void setLlx(Float llx) {
        this.llx = llx;
    }

    public Float getUry() {
        return ury;
    }

    public void setUry(Float ury) {
        this.ury = ury;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    /**
     * Bottom edge: ury minus height.
     */
    public float getLly() {
        return ury - height;
    }

    /**
     * Right edge: llx plus width.
     */
    public float getUrx() {
        return llx + width;
    }

    private Float minW;

    public Float getMinW() {
        return minW;
    }

    public void setMinW(Float minW) {
        this.minW = minW;
    }

    /**
     * The other box lies wholly inside this one (edges may touch).
     */
    public boolean contains(XFARectangle r) {
        return llx != null && ury != null && width != null && height != null && r.llx != null && r.ury != null
                && r.width != null && r.height != null && !XFAUtil.lt(r.llx, llx) && !XFAUtil.gt(r.getUrx(), getUrx())
                && !XFAUtil.gt(r.ury, ury) && !XFAUtil.lt(r.getLly(), getLly());
    }

    @Override
    public XFARectangle clone() {
        return new XFARectangle(llx, ury, width, height);
    }

    /**
     * The smallest box holding all given boxes, or null when there is none.
     */
    public static XFARectangle getCommonRectangle(List<XFARectangle> rectangles) {
        XFARectangle common = null;
        for (XFARectangle r : rectangles) {
            if (r == null) {
                continue;
            }
            if (common == null) {
                common = r.clone();
            } else {
                float llx = Math.min(common.getLlx(), r.getLlx());
                float ury = Math.max(common.getUry(), r.getUry());
                float urx = Math.max(common.getUrx(), r.getUrx());
                float lly = Math.min(common.getLly(), r.getLly());
                common = new XFARectangle(llx, ury, urx - llx, ury - lly);
            }
        }
        return common;
    }
}

package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

/**
 * An overflow leader or trailer: the subform template drawn at the top (leader) or foot (trailer)
 * of each content area an overflowing container spans. Its size is measured once and kept.
 */
public class TrailerLeaderElement {

    private final XFATemplateTag formTag;
    private XFARectangle boundingBox;

    public TrailerLeaderElement(XFATemplateTag formTag) {
        this.formTag = formTag;
    }

    public XFATemplateTag getFormTag() {
        return formTag;
    }

    public XFARectangle getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(XFARectangle boundingBox) {
        this.boundingBox = boundingBox;
    }
}

package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

/**
 * A content area of a page area: the region of the page the form body flows into.
 */
public class ContentArea extends JsNode {

    private final XFATemplateTag contentAreaTemplate;
    private final PageArea pageArea;

    public ContentArea(XFATemplateTag template, PageArea pageArea) {
        super(template, pageArea);
        this.contentAreaTemplate = template;
        this.pageArea = pageArea;
    }

    /**
     * The area on the page (y upwards): x and y are measured from the page's top left corner.
     */
    public XFARectangle getRect() {
        float pageHeight = pageArea.getPageSize().getHeight();
        Float x = Positioner.measure(contentAreaTemplate.retrieveAttribute("x"));
        Float y = Positioner.measure(contentAreaTemplate.retrieveAttribute("y"));
        Float w = Positioner.measure(contentAreaTemplate.retrieveAttribute("w"));
        Float h = Positioner.measure(contentAreaTemplate.retrieveAttribute("h"));
        x = x != null ? x : 0f;
        y = y != null ? y : 0f;
        return new XFARectangle(x, pageHeight - y, w != null ? w : pageArea.getPageSize().getWidth() - x,
                h != null ? h : pageHeight - y);
    }

    public PageArea getPageArea() {
        return pageArea;
    }

    public String getId() {
        return contentAreaTemplate.retrieveAttribute("id");
    }

    public XFATemplateTag getTemplate() {
        return contentAreaTemplate;
    }
}

package com.itextpdf.tool.xml.xtra.xfa.positioner;

import com.itextpdf.tool.xml.xtra.xfa.js.JsContainer;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

/**
 * A draw: fixed content (text or rich text) from the template, with caption and border.
 */
public class DrawPositioner extends ContentPositioner {
    protected static final JsContainer drawJsObject = new JsContainer("draw");

    public DrawPositioner(XFATemplateTag templateTag, DataTag dataTag, FlattenerContext flattenerContext, JsNode parent) {
        super(templateTag, dataTag, flattenerContext, parent);
        setPrototype(drawJsObject);
    }

    @Override
    public String getClassName() {
        return "draw";
    }

    /**
     * A draw moves whole to the next content area unless its keep says intact none.
     */
    @Override
    public boolean isBreakable() {
        return keepConditions != null && "none".equals(keepConditions.getIntact());
    }
}

package com.itextpdf.tool.xml.xtra.xfa.positioner;

import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

/**
 * A subform set: its subforms flow as if they were children of the enclosing subform, so it takes
 * the parent's layout and content width.
 */
public class SubformSetPositioner extends SubFormPositioner {

    public SubformSetPositioner(XFATemplateTag templateHandler, DataTag nodeHandler, FlattenerContext flattenerContext, JsNode parent) {
        super(templateHandler, nodeHandler, flattenerContext, parent);
    }

    @Override
    public String getClassName() {
        return "subformSet";
    }

    @Override
    public String getLayout() {
        return parent != null ? parent.getLayout() : "tb";
    }

    @Override
    protected void initContentArea(Float x, Float y) {
        if (parent != null && parent.contentArea != null && parent.contentArea.getWidth() != null && !"position".equals(getLayout())) {
            forcedWidth = parent.contentArea.getWidth();
        }
        super.initContentArea(x, y);
    }
}

package com.itextpdf.tool.xml.xtra.xfa.positioner;

import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

/**
 * An area: a group of positioned children at its own x and y, sized by what it holds.
 */
public class AreaPositioner extends SubFormPositioner {

    public AreaPositioner(XFATemplateTag templateHandler, DataTag nodeHandler, FlattenerContext flattenerContext, JsNode parent) {
        super(templateHandler, nodeHandler, flattenerContext, parent);
    }

    @Override
    public String getClassName() {
        return "area";
    }

    @Override
    public String getLayout() {
        return "position";
    }
}

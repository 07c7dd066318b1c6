package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

/**
 * What a template or form pipeline built: the root tag of its packet.
 */
public class XFAFlattenerData {

    private XFATemplateTag templateDom;

    public XFATemplateTag getTemplateDom() {
        return templateDom;
    }

    public void setTemplateDom(XFATemplateTag templateDom) {
        this.templateDom = templateDom;
    }
}

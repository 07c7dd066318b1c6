package com.itextpdf.tool.xml.xtra.xfa.js;

/**
 * The template model, <tt>xfa.template</tt> or <tt>$template</tt>.
 */
public class JsTemplate extends JsNode {

    public JsTemplate(JsXfa xfa) {
        super("template", xfa);
        putOwn("name", "template");
    }
}

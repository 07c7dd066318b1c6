package com.itextpdf.tool.xml.xtra.xfa.js;

/**
 * The form model, <tt>xfa.form</tt> or <tt>$form</tt>: the root subform is its child.
 */
public class JsForm extends JsNode {

    public JsForm(JsXfa xfa) {
        super("form", xfa);
        putOwn("name", "form");
    }
}

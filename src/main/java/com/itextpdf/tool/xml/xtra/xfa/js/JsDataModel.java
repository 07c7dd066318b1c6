package com.itextpdf.tool.xml.xtra.xfa.js;

/**
 * The datasets model below <tt>xfa</tt>.
 */
public class JsDataModel extends JsNode {

    public JsDataModel(String name, JsXfa xfa) {
        super("dataModel", xfa);
        putOwn("name", name);
    }
}

package com.itextpdf.tool.xml.xtra.xfa.js;

/**
 * A node of the script object tree, as SOM resolution returns it.
 */
public interface JsTree {

    /**
     * @return the SOM expression that addresses this node
     */
    String getSomExpression();
}

package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;

/**
 * <tt>event</tt>: the event being processed; its target is the flattener's current node. No user
 * input takes place, so the text properties are empty.
 */
public class JsEvent extends JsNode {

    public JsEvent(FlattenerContext flattenerContext) {
        super("eventPseudoModel");
        this.flattenerContext = flattenerContext;
        for (String name : new String[] { "change", "newText", "prevText", "fullText", "newContentType" }) {
            putOwn(name, "");
        }
        defineProperty("target", JsEvent.class, READONLY);
    }

    public Object getTarget() {
        return flattenerContext.getCurrentNode();
    }
}

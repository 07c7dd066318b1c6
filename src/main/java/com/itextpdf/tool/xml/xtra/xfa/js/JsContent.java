package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.Tag;

import org.mozilla.javascript.Scriptable;

/**
 * A value node (text, integer, decimal, float, date, time, dateTime, boolean, exData): its content
 * is the <tt>value</tt> property, also read as <tt>rawValue</tt>.
 */
public class JsContent extends JsNode {

    public JsContent(Tag tag, JsNode parent, JsNode prototype) {
        super(tag, parent, prototype);
        String text = getText(tag);
        putOwn("value", text != null ? text : "");
    }

    public JsContent(String className, JsNode parent, JsNode prototype, String value) {
        super(className, parent);
        setPrototype(prototype != null ? prototype : getNotNullXFAPrototype(className));
        putOwn("value", value);
    }

    @Override
    public Object get(String name, Scriptable start) {
        return "rawValue".equals(name) ? super.get("value", start) : super.get(name, start);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        super.put("rawValue".equals(name) ? "value" : name, start, value);
    }
}

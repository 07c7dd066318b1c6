package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A data node: a data group, or a data value when its tag has no children. Its name is the
 * element name; <tt>value</tt> and <tt>rawValue</tt> read and write the tag's text.
 */
public class JsDataGroup extends JsNode {
    private final DataTag tag;

    public JsDataGroup(DataTag tag, JsNode parent) {
        super(tag, parent, getNotNullXFAPrototype("dataGroup"));
        this.tag = tag;
    }

    @Override
    public String getClassName() {
        return tag == null || tag.hasChildren() ? "dataGroup" : "dataValue";
    }

    @Override
    public String getName() {
        return tag != null ? tag.getName() : null;
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object result = super.get(name, start);
        if (result == NOT_FOUND && start == this && ("value".equals(name) || "rawValue".equals(name))) {
            return tag.getValue();
        }
        return result;
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        if (start == this && ("value".equals(name) || "rawValue".equals(name))) {
            value = unwrap(value);
            tag.setValue(value == null ? null : value instanceof Number ? Context.toString(value) : value.toString());
            return;
        }
        super.put(name, start, value);
    }
}

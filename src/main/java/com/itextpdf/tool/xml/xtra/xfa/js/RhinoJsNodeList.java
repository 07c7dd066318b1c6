package com.itextpdf.tool.xml.xtra.xfa.js;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * An XFA node list: a script array with <tt>length</tt> and <tt>item(i)</tt>, and a Java list.
 */
public class RhinoJsNodeList extends NativeArray {
    private static final FunctionObject ITEM_FUNCTION;

    static {
        try {
            ITEM_FUNCTION = new FunctionObject("item", RhinoJsNodeList.class.getMethod("item", int.class),
                    JsNode.standardScope);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    public RhinoJsNodeList() {
        super(0);
    }

    /**
     * Appends a node at the end of the list.
     *
     * @param node the node
     */
    public void append(Object node) {
        put((int) getLength(), this, node);
    }

    /**
     * Inserts a node at the index; the entries from there on move down by one.
     */
    public void insert(int index, Object node) {
        int length = (int) getLength();
        for (int i = length; i > index; i--) {
            super.put(i, this, super.get(i - 1, this));
        }
        super.put(Math.min(index, length), this, node);
    }

    /**
     * @param index the index
     * @return the node at the index, or null when the index is out of range
     */
    public Object item(int index) {
        return index >= 0 && index < getLength() ? get(index) : null;
    }

    /**
     * Removes the entry at the index; the entries after it move up by one.
     */
    @Override
    public void delete(int index) {
        long length = getLength();
        if (index < 0 || index >= length) {
            return;
        }
        for (int i = index; i < length - 1; i++) {
            super.put(i, this, super.get(i + 1, this));
        }
        super.put("length", this, Double.valueOf(length - 1));
    }

    /**
     * @param node the node to look for
     * @return the index of the very same object, or -1
     */
    public int indexOfCompareReferences(Object node) {
        for (int i = 0; i < getLength(); i++) {
            if (get(i) == node) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A name the list itself lacks is read from its first node, so a same-named node list stands
     * for its first node as in SOM.
     */
    @Override
    public Object get(String name, Scriptable start) {
        if ("item".equals(name)) {
            return ITEM_FUNCTION;
        }
        Object result = super.get(name, start);
        if (result == NOT_FOUND && getLength() > 0 && get(0) instanceof Scriptable) {
            result = ScriptableObject.getProperty((Scriptable) get(0), name);
        }
        return result;
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        if (getLength() > 0 && get(0) instanceof Scriptable && !super.has(name, this)
                && ScriptableObject.hasProperty((Scriptable) get(0), name)) {
            ScriptableObject.putProperty((Scriptable) get(0), name, value);
        } else {
            super.put(name, start, value);
        }
    }
}

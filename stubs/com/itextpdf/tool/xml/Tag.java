// Stand-in for the XML worker's element tree node (outside code): a plain in-memory element with
// name, namespace prefix, attributes, parent and children; no outside library behind it.
package com.itextpdf.tool.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tag implements Iterable<Tag> {

    private final String name;
    private final String ns;
    private final Map<String, String> attributes;
    private Tag parent;
    private final List<Tag> children = new ArrayList<Tag>();

    public Tag(String name) {
        this(name, null, "");
    }

    public Tag(String name, Map<String, String> attributes, String ns) {
        this.name = name;
        this.attributes = attributes != null ? attributes : new LinkedHashMap<String, String>();
        this.ns = ns != null ? ns : "";
    }

    public String getName() {
        return name;
    }

    public String getNameSpace() {
        return ns;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Tag getParent() {
        return parent;
    }

    public void setParent(Tag parent) {
        this.parent = parent;
    }

    public List<Tag> getChildren() {
        return children;
    }

    public List<Tag> getChildren(String name) {
        List<Tag> list = new ArrayList<Tag>();
        for (Tag t : children) {
            if (t.getName().equals(name)) {
                list.add(t);
            }
        }
        return list;
    }

    /**
     * Adds the child and makes this tag its parent.
     */
    public boolean addChild(Tag t) {
        t.setParent(this);
        return children.add(t);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public Tag getChild(String name, String ns) {
        return getChild(name, ns, false);
    }

    /**
     * First matching child, depth first when recursive; a null namespace counts as "".
     */
    public Tag getChild(String name, String ns, boolean recursive) {
        String n = ns != null ? ns : "";
        for (Tag t : children) {
            if (t.getName().equals(name) && t.getNameSpace().equals(n)) {
                return t;
            }
            if (recursive) {
                Tag found = t.getChild(name, ns, true);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public boolean hasChild(String name, String ns, boolean recursive) {
        return getChild(name, ns, recursive) != null;
    }

    public Iterator<Tag> iterator() {
        return children.iterator();
    }
}

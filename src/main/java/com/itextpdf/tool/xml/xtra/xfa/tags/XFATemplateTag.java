package com.itextpdf.tool.xml.xtra.xfa.tags;

import com.itextpdf.text.Element;
import com.itextpdf.tool.xml.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A node of the template (or form) packet: an element with its text content and, for rich text,
 * the elements built from it.
 */
public class XFATemplateTag extends Tag implements FormNode {

    private List<String> content;
    private List<Element> richText;

    public XFATemplateTag(String name) {
        super(name);
    }

    public XFATemplateTag(String name, Map<String, String> attributes, String ns) {
        super(name, attributes, ns);
    }

    @Override
    public XFATemplateTag getParent() {
        return (XFATemplateTag) super.getParent();
    }

    /**
     * Text pieces of this element, or null when it has none.
     */
    public List<String> getContent() {
        return content;
    }

    public void addContent(String text) {
        if (content == null) {
            content = new ArrayList<String>();
        }
        content.add(text);
    }

    public void setContent(List<String> content) {
        this.content = content;
    }

    /**
     * The text pieces joined, or null.
     */
    public String getText() {
        if (content == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : content) {
            sb.append(s);
        }
        return sb.toString();
    }

    public List<Element> getRichText() {
        return richText;
    }

    public void setRichText(List<Element> richText) {
        this.richText = richText;
    }

    public XFATemplateTag getBind() {
        return (XFATemplateTag) retrieveChild("bind");
    }

    /**
     * The name this node binds data by: null for match="none" and for unnamed nodes, the last
     * step of the ref for match="dataRef" (e.g. "line[*]" for "$.items.line[*]"), else the name.
     */
    public String getDataRef() {
        Tag bind = getBind();
        String match = bind != null ? bind.getAttributes().get("match") : null;
        if ("none".equals(match)) {
            return null;
        }
        if ("dataRef".equals(match)) {
            String ref = bind.getAttributes().get("ref");
            if (ref != null && ref.length() > 0) {
                String last = ref.substring(ref.lastIndexOf('.') + 1);
                return last.startsWith("$") || last.length() == 0 ? null : last;
            }
        }
        String name = getAttributes().get("name");
        return name != null && name.length() > 0 ? name : null;
    }

    /**
     * The data path of this node: an absolute "$data..." ref as written, else the parent's full
     * ref followed by this node's data ref, starting with "$data".
     */
    public String getFullDataRef() {
        Tag bind = getBind();
        if (bind != null && "dataRef".equals(bind.getAttributes().get("match"))) {
            String ref = bind.getAttributes().get("ref");
            if (ref != null && ref.startsWith("$data.")) {
                return ref;
            }
        }
        XFATemplateTag parent = getParent();
        String parentRef = parent != null && !"template".equals(parent.getName()) ? parent.getFullDataRef() : "$data";
        String dataRef = getDataRef();
        return dataRef == null ? parentRef : parentRef + "." + dataRef;
    }

    public int getMinOccur() {
        String min = occurAttribute("min");
        return min != null ? parseOccur(min) : 1;
    }

    /**
     * -1 (unbounded) gives Integer.MAX_VALUE; without a max, page areas and page sets are
     * unbounded and other nodes allow max(1, min).
     */
    public int getMaxOccur() {
        String max = occurAttribute("max");
        if (max != null) {
            return parseOccur(max);
        }
        if ("pageArea".equals(getName()) || "pageSet".equals(getName())) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, getMinOccur());
    }

    public int getInitialOccur() {
        String initial = occurAttribute("initial");
        return initial != null ? parseOccur(initial) : getMinOccur();
    }

    private String occurAttribute(String name) {
        FormNode occur = retrieveChild("occur");
        String value = occur != null ? occur.retrieveAttribute(name) : null;
        return value != null && value.trim().length() > 0 ? value.trim() : null;
    }

    private static int parseOccur(String value) {
        try {
            int i = Integer.parseInt(value);
            return i < 0 ? Integer.MAX_VALUE : i;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    @Override
    public String retrieveName() {
        String name = getAttributes().get("name");
        return name != null ? name : getName();
    }

    @Override
    public String retrieveTagName() {
        return getName();
    }

    @Override
    public String retrieveAttribute(String name) {
        return getAttributes().get(name);
    }

    @Override
    public Map<String, String> retrieveAttributes() {
        return getAttributes();
    }

    @Override
    public FormNode retrieveChild(String name) {
        List<FormNode> children = retrieveChildren(name);
        return children.isEmpty() ? null : children.get(0);
    }

    @Override
    public List<FormNode> retrieveChildren() {
        List<FormNode> list = new ArrayList<FormNode>();
        for (Tag t : getChildren()) {
            if (t instanceof FormNode) {
                list.add((FormNode) t);
            }
        }
        return list;
    }

    @Override
    public List<FormNode> retrieveChildren(String name) {
        List<FormNode> list = new ArrayList<FormNode>();
        for (Tag t : getChildren()) {
            if (t.getName().equals(name) && t instanceof FormNode) {
                list.add((FormNode) t);
            }
        }
        return list;
    }

    @Override
    public FormNode retrieveParent() {
        return getParent();
    }
}

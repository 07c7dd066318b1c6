package com.itextpdf.tool.xml.xtra.xfa.tags;

import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A node of the data DOM. Fictive tags are created while binding where data is missing.
 */
public class DataTag extends XFATemplateTag {

    private boolean fictive;
    private String canonizationPattern;
    private JsNode node;
    private final Set<XFATemplateTag> usedBy = Collections.newSetFromMap(new IdentityHashMap<XFATemplateTag, Boolean>());

    public DataTag(String name) {
        super(name);
    }

    public DataTag(String name, Map<String, String> attributes, String ns) {
        super(name, attributes, ns);
    }

    /**
     * A nameless, non-fictive tag without children, for instances built without data.
     */
    public static DataTag createEmpty() {
        return new DataTag("");
    }

    @Override
    public DataTag getParent() {
        return (DataTag) super.getParent();
    }

    /**
     * The text of a data value, null when it has none (as groups have none; fictive children
     * created for fields below a value leave it as it is).
     */
    public String getValue() {
        return getText();
    }

    public void setValue(String value) {
        setContent(null);
        if (value != null) {
            addContent(value);
        }
    }

    public boolean isFictive() {
        return fictive;
    }

    public void setFictive(boolean fictive) {
        this.fictive = fictive;
    }

    public String getCanonizationPattern() {
        return canonizationPattern;
    }

    public void setCanonizationPattern(String canonizationPattern) {
        this.canonizationPattern = canonizationPattern;
    }

    public JsNode getNode() {
        return node;
    }

    public void setNode(JsNode node) {
        this.node = node;
    }

    public void addUsedBy(XFATemplateTag tag) {
        usedBy.add(tag);
    }

    public void removeUsedBy(XFATemplateTag tag) {
        usedBy.remove(tag);
    }

    public boolean isUsedBy(XFATemplateTag tag) {
        return usedBy.contains(tag);
    }

    public boolean isUsedByAnyoneExcept(XFATemplateTag first, XFATemplateTag second) {
        for (XFATemplateTag t : usedBy) {
            if (t != first && t != second) {
                return true;
            }
        }
        return false;
    }
}

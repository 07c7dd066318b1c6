package com.itextpdf.tool.xml.xtra.xfa.tags;

import java.util.List;
import java.util.Map;

/**
 * Read access shared by template tags and script nodes.
 */
public interface FormNode {

    /**
     * The name attribute, or the element name when there is none.
     */
    String retrieveName();

    String retrieveTagName();

    String retrieveAttribute(String name);

    Map<String, String> retrieveAttributes();

    /**
     * The first direct child with this element name, or null.
     */
    FormNode retrieveChild(String name);

    List<FormNode> retrieveChildren();

    List<FormNode> retrieveChildren(String name);

    FormNode retrieveParent();
}

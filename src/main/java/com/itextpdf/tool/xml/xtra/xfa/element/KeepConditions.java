package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;

/**
 * The keep element of a container: intact and previous, each "none" when not given.
 */
public class KeepConditions {

    private final String intact;
    private final String previous;

    public KeepConditions(FormNode keep) {
        intact = valueOf(keep.retrieveAttribute("intact"));
        previous = valueOf(keep.retrieveAttribute("previous"));
    }

    private static String valueOf(String value) {
        return value == null || value.isEmpty() ? "none" : value;
    }

    public String getIntact() {
        return intact;
    }

    public String getPrevious() {
        return previous;
    }
}

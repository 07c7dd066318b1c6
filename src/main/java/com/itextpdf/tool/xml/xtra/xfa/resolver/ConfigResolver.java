package com.itextpdf.tool.xml.xtra.xfa.resolver;

import com.itextpdf.tool.xml.CustomContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the text values of the config packet by the dotted path of their elements below
 * the config root, e.g. "present.pdf.version" or "acrobat.common.locale".
 */
public class ConfigResolver implements CustomContext {

    private final Map<String, String> values = new HashMap<String, String>();

    public void setValue(String path, String value) {
        values.put(path, value);
    }

    /**
     * @param path dotted element path below the config root
     * @return the trimmed text of that element, or null
     */
    public String getValue(String path) {
        return values.get(path);
    }
}

package com.itextpdf.tool.xml.xtra.xfa.bind;

import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the fictive data tags created while resolving references.
 */
public class DataTreeResolverContext {

    private final List<DataTag> fictiveDataTags = new ArrayList<DataTag>();

    public List<DataTag> getFictiveDataTags() {
        return fictiveDataTags;
    }

    public void addFictiveDataTag(DataTag tag) {
        fictiveDataTags.add(tag);
    }
}

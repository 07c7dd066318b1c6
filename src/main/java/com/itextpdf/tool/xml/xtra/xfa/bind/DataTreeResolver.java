package com.itextpdf.tool.xml.xtra.xfa.bind;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.pipe.DataPipeline;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the data tags a reference points to, below a given data tag.
 */
public class DataTreeResolver {

    private DataTreeResolver() {
    }

    /**
     * Adds to the list every data tag that the steps from index on reach from dataTag. When a step
     * finds nothing and createIfNotExist is set, a fictive tag of that name is created (with its
     * script node), recorded in the context, and resolving goes on below it. A first step naming
     * the data tag itself (and no child) is passed over.
     */
    public static void fillDataList(List<Tag> list, DataBindReference reference, int index, DataTag dataTag,
            boolean createIfNotExist, DataTreeResolverContext context) {
        if (dataTag == null) {
            return;
        }
        if (index >= reference.size()) {
            list.add(dataTag);
            return;
        }
        String name = reference.getName(index);
        int occurrence = reference.getIndex(index);
        List<DataTag> matches = new ArrayList<DataTag>();
        for (Tag child : dataTag) {
            if (child.getName().equals(name) && child instanceof DataTag) {
                matches.add((DataTag) child);
            }
        }
        if (matches.isEmpty() && index == 0 && name.equals(dataTag.getName()) && reference.size() > 1) {
            // an absolute path that starts with the record's own name, e.g. "order.items" from "order"
            fillDataList(list, reference, 1, dataTag, createIfNotExist, context);
            return;
        }
        int sizeBefore = list.size();
        if (occurrence == DataBindReference.ALL) {
            for (DataTag match : matches) {
                fillDataList(list, reference, index + 1, match, createIfNotExist, context);
            }
        } else if (occurrence < matches.size()) {
            fillDataList(list, reference, index + 1, matches.get(occurrence), createIfNotExist, context);
        }
        if (list.size() == sizeBefore && createIfNotExist && matches.isEmpty()) {
            DataTag fictive = new DataTag(name);
            fictive.setFictive(true);
            dataTag.addChild(fictive);
            DataPipeline.createNode(fictive, dataTag.getNode());
            if (context != null) {
                context.addFictiveDataTag(fictive);
            }
            fillDataList(list, reference, index + 1, fictive, true, context);
        }
    }
}

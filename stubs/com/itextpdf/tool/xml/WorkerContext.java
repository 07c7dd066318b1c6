// Stand-in for the XML worker's context (outside code): keeps CustomContexts by key in a JDK map.
package com.itextpdf.tool.xml;

import java.util.HashMap;
import java.util.Map;

public class WorkerContext {

    private final Map<String, CustomContext> map = new HashMap<String, CustomContext>();

    public CustomContext get(String key) throws NoCustomContextException {
        CustomContext context = map.get(key);
        if (context == null) {
            throw new NoCustomContextException(key);
        }
        return context;
    }

    public void put(String key, CustomContext context) {
        map.put(key, context);
    }
}

// Stand-in for the XML worker's object-holding context (outside code); wraps one object.
package com.itextpdf.tool.xml.pipeline.ctx;

import com.itextpdf.tool.xml.CustomContext;

public class ObjectContext<T> implements CustomContext {

    private final T obj;

    public ObjectContext(T obj) {
        this.obj = obj;
    }

    public T get() {
        return obj;
    }
}

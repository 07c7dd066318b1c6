package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.WorkerContext;
import com.itextpdf.tool.xml.pipeline.AbstractPipeline;
import com.itextpdf.tool.xml.xtra.xfa.resolver.ConfigResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the config packet into a ConfigResolver: each element's trimmed text under the dotted
 * path of element names below the root, e.g. "present.pdf.version".
 */
public class ConfigPipeline extends AbstractPipeline {

    private ConfigResolver resolver;
    private final List<String> path = new ArrayList<String>();
    private final StringBuilder text = new StringBuilder();

    public ConfigPipeline(AbstractPipeline next) {
        super(next);
    }

    @Override
    public void init(WorkerContext context) {
        resolver = new ConfigResolver();
        context.put(getContextKey(), resolver);
    }

    @Override
    public void open(WorkerContext context, Tag t) {
        path.add(t.getName());
        text.setLength(0);
    }

    @Override
    public void content(WorkerContext context, Tag t, String content) {
        text.append(content);
    }

    @Override
    public void close(WorkerContext context, Tag t) {
        String value = text.toString().trim();
        if (value.length() > 0 && path.size() > 1) {
            resolver.setValue(String.join(".", path.subList(1, path.size())), value);
        }
        text.setLength(0);
        path.remove(path.size() - 1);
    }
}

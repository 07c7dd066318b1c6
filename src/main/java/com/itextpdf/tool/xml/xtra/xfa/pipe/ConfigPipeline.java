/*
 * At init, puts a fresh ConfigResolver into the worker context under this pipeline's context key,
 * so each init replaces the resolver of an earlier parse.
 */
package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.tool.xml.WorkerContext;
import com.itextpdf.tool.xml.pipeline.AbstractPipeline;
import com.itextpdf.tool.xml.xtra.xfa.resolver.ConfigResolver;

/**
 * Reads the config packet into a ConfigResolver.
 */
public class ConfigPipeline extends AbstractPipeline {

    public ConfigPipeline(AbstractPipeline next) {
        super(next);
    }

    @Override
    public void init(WorkerContext context) {
        context.put(getContextKey(), new ConfigResolver());
    }
}

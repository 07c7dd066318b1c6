package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.tool.xml.html.CssAppliers;

/**
 * Builds the tag tree of the form packet (the saved form state) like a template.
 */
public class FormBuilderPipeline extends TemplateBuilderPipeline {

    public FormBuilderPipeline(CssAppliers cssAppliers) {
        super(cssAppliers);
    }
}

package com.itextpdf.tool.xml.css.apply;

import com.itextpdf.tool.xml.html.CssAppliers;

/**
 * The CSS appliers of the XFA flattener; they hold the applier that gives chunks their fonts.
 */
public class XFACssAppliersImpl implements CssAppliers {

    private XFAChunkCssApplier chunkCssApplier;

    @Override
    public void setChunkCssAplier(Object chunkCssApplier) {
        this.chunkCssApplier = (XFAChunkCssApplier) chunkCssApplier;
    }

    public XFAChunkCssApplier getChunkCssApplier() {
        return chunkCssApplier;
    }
}

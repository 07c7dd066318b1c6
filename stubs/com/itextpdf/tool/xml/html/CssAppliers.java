// Stand-in for the XML worker's CSS appliers holder (outside code); the XFA implementation is
// com.itextpdf.tool.xml.css.apply.XFACssAppliersImpl.
package com.itextpdf.tool.xml.html;

public interface CssAppliers {

    void setChunkCssAplier(Object chunkCssApplier);
}

// Stand-in for the XML worker's "takes CSS appliers" marker (outside code); plain interface.
package com.itextpdf.tool.xml.html;

public interface CssAppliersAware {

    void setCssAppliers(CssAppliers cssAppliers);

    CssAppliers getCssAppliers();
}

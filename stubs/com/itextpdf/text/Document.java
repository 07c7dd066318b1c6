// Stand-in for the PDF library's document: hands on to OpenPDF's com.lowagie.text.Document (page size, pages,
// metadata). Accessible attributes go to the catalog when the PdfWriter stand-in closes the document.
package com.itextpdf.text;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Document extends com.lowagie.text.Document {

    private final Map<PdfName, PdfObject> accessibleAttributes = new LinkedHashMap<PdfName, PdfObject>();

    public Document() {
        super(new Rectangle(com.lowagie.text.PageSize.A4));
    }

    @Override
    public Rectangle getPageSize() {
        com.lowagie.text.Rectangle size = super.getPageSize();
        return size instanceof Rectangle ? (Rectangle) size : new Rectangle(size);
    }

    /**
     * The language goes to the document information as /Language.
     */
    public boolean addLanguage(String language) {
        return addHeader("Language", language);
    }

    public void setAccessibleAttribute(PdfName key, PdfObject value) {
        accessibleAttributes.put(key, value);
    }

    public Map<PdfName, PdfObject> getAccessibleAttributes() {
        return accessibleAttributes;
    }
}

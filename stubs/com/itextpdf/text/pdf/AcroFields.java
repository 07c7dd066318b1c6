// Stand-in for the PDF library's form fields: wraps OpenPDF's com.lowagie.text.pdf.AcroFields.
package com.itextpdf.text.pdf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AcroFields {

    private final com.lowagie.text.pdf.AcroFields fields;
    private Map<String, Item> items;

    AcroFields(com.lowagie.text.pdf.AcroFields fields) {
        this.fields = fields;
    }

    /**
     * All fields by fully qualified name.
     */
    public Map<String, Item> getFields() {
        if (items == null && fields.getAllFields() != null) {
            items = new LinkedHashMap<String, Item>();
            for (Map.Entry<String, com.lowagie.text.pdf.AcroFields.Item> e : fields.getAllFields().entrySet()) {
                items.put(e.getKey(), new Item(e.getValue()));
            }
        }
        return items;
    }

    /**
     * The names of the signature fields that hold a signature.
     */
    public ArrayList<String> getSignatureNames() {
        return new ArrayList<String>(fields.getSignedFieldNames());
    }

    public static class Item {

        private final com.lowagie.text.pdf.AcroFields.Item item;

        Item(com.lowagie.text.pdf.AcroFields.Item item) {
            this.item = item;
        }

        public PdfDictionary getWidget(int index) {
            return (PdfDictionary) PdfObject.wrap(item.getWidget(index));
        }
    }
}

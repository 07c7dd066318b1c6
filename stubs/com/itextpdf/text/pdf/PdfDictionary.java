// Stand-in for the PDF library's PDF dictionary: wraps OpenPDF's com.lowagie.text.pdf.PdfDictionary; values are
// wrapped on the way out and unwrapped on the way in.
package com.itextpdf.text.pdf;

public class PdfDictionary extends PdfObject {

    PdfDictionary(com.lowagie.text.pdf.PdfDictionary base) {
        super(base);
    }

    com.lowagie.text.pdf.PdfDictionary dict() {
        return (com.lowagie.text.pdf.PdfDictionary) base;
    }

    /**
     * The value as stored, so an indirect reference stays one.
     */
    public PdfObject get(PdfName key) {
        return wrap(dict().get(key.name()));
    }

    /**
     * The value with an indirect reference resolved.
     */
    public PdfObject getDirectObject(PdfName key) {
        return wrap(dict().getDirectObject(key.name()));
    }

    public void put(PdfName key, PdfObject value) {
        dict().put(key.name(), unwrap(value));
    }

    public PdfDictionary getAsDict(PdfName key) {
        return (PdfDictionary) wrap(dict().getAsDict(key.name()));
    }

    public PdfName getAsName(PdfName key) {
        return (PdfName) wrap(dict().getAsName(key.name()));
    }

    public java.util.Set<PdfName> getKeys() {
        java.util.Set<PdfName> keys = new java.util.LinkedHashSet<>();
        for (com.lowagie.text.pdf.PdfName key : dict().getKeys()) {
            keys.add(new PdfName(key));
        }
        return keys;
    }

    public PdfArray getAsArray(PdfName key) {
        return (PdfArray) wrap(dict().getAsArray(key.name()));
    }
}

// Stand-in for the PDF library's PDF array: wraps OpenPDF's com.lowagie.text.pdf.PdfArray; elements are wrapped
// on the way out.
package com.itextpdf.text.pdf;

import java.util.Iterator;

public class PdfArray extends PdfObject implements Iterable<PdfObject> {

    PdfArray(com.lowagie.text.pdf.PdfArray base) {
        super(base);
    }

    /**
     * An array of numbers.
     */
    public PdfArray(float[] values) {
        super(new com.lowagie.text.pdf.PdfArray(values));
    }

    com.lowagie.text.pdf.PdfArray array() {
        return (com.lowagie.text.pdf.PdfArray) base;
    }

    /**
     * The element as stored, so an indirect reference stays one.
     */
    public PdfObject getPdfObject(int index) {
        return wrap(array().getPdfObject(index));
    }

    @Override
    public Iterator<PdfObject> iterator() {
        final Iterator<com.lowagie.text.pdf.PdfObject> it = array().getElements().iterator();
        return new Iterator<PdfObject>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public PdfObject next() {
                return wrap(it.next());
            }
        };
    }
}

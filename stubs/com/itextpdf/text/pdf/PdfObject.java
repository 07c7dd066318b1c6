// Stand-in for the PDF library's PDF object: wraps an OpenPDF com.lowagie.text.pdf.PdfObject and hands every
// call on to it. Subclasses wrap OpenPDF's object of the same kind.
package com.itextpdf.text.pdf;

public class PdfObject {

    final com.lowagie.text.pdf.PdfObject base;

    PdfObject(com.lowagie.text.pdf.PdfObject base) {
        this.base = base;
    }

    /**
     * Wraps an OpenPDF object in the stand-in of its kind; null stays null.
     */
    static PdfObject wrap(com.lowagie.text.pdf.PdfObject o) {
        if (o == null) {
            return null;
        } else if (o instanceof com.lowagie.text.pdf.PdfName) {
            return new PdfName((com.lowagie.text.pdf.PdfName) o);
        } else if (o instanceof com.lowagie.text.pdf.PdfString) {
            return new PdfString((com.lowagie.text.pdf.PdfString) o);
        } else if (o instanceof com.lowagie.text.pdf.PRStream) {
            return new PRStream((com.lowagie.text.pdf.PRStream) o);
        } else if (o instanceof com.lowagie.text.pdf.PdfStream) {
            return new PdfStream((com.lowagie.text.pdf.PdfStream) o);
        } else if (o instanceof com.lowagie.text.pdf.PdfDictionary) {
            return new PdfDictionary((com.lowagie.text.pdf.PdfDictionary) o);
        } else if (o instanceof com.lowagie.text.pdf.PdfArray) {
            return new PdfArray((com.lowagie.text.pdf.PdfArray) o);
        } else if (o instanceof com.lowagie.text.pdf.PdfIndirectReference) {
            return new PdfIndirectReference((com.lowagie.text.pdf.PdfIndirectReference) o);
        }
        return new PdfObject(o);
    }

    static com.lowagie.text.pdf.PdfObject unwrap(PdfObject o) {
        return o == null ? null : o.base;
    }

    public boolean isIndirect() {
        return base.isIndirect();
    }

    public boolean isStream() {
        return base.isStream();
    }

    public boolean isString() {
        return base.isString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfObject && base.equals(((PdfObject) o).base);
    }

    @Override
    public int hashCode() {
        return base.hashCode();
    }

    @Override
    public String toString() {
        return base.toString();
    }
}

// Stand-in for the PDF library's PDF name: wraps OpenPDF's com.lowagie.text.pdf.PdfName.
package com.itextpdf.text.pdf;

/**
 * Only the names declared here are predefined, far fewer than iText's PdfName offers; any other
 * key has to be built with the String constructor, as TR is.
 */
public class PdfName extends PdfObject {

    public static final PdfName AUTHOR = new PdfName(com.lowagie.text.pdf.PdfName.AUTHOR);
    public static final PdfName BASEFONT = new PdfName(com.lowagie.text.pdf.PdfName.BASEFONT);
    public static final PdfName DIV = new PdfName(com.lowagie.text.pdf.PdfName.DIV);
    public static final PdfName DR = new PdfName(com.lowagie.text.pdf.PdfName.DR);
    public static final PdfName FONT = new PdfName(com.lowagie.text.pdf.PdfName.FONT);
    public static final PdfName INFO = new PdfName(com.lowagie.text.pdf.PdfName.INFO);
    public static final PdfName KEYWORDS = new PdfName(com.lowagie.text.pdf.PdfName.KEYWORDS);
    public static final PdfName LANG = new PdfName(com.lowagie.text.pdf.PdfName.LANG);
    public static final PdfName NAMES = new PdfName(com.lowagie.text.pdf.PdfName.NAMES);
    public static final PdfName SECT = new PdfName(com.lowagie.text.pdf.PdfName.SECT);
    public static final PdfName SUBJECT = new PdfName(com.lowagie.text.pdf.PdfName.SUBJECT);
    public static final PdfName TFOOT = new PdfName(com.lowagie.text.pdf.PdfName.TFOOT);
    public static final PdfName TH = new PdfName(com.lowagie.text.pdf.PdfName.TH);
    public static final PdfName THEAD = new PdfName(com.lowagie.text.pdf.PdfName.THEAD);
    public static final PdfName TITLE = new PdfName(com.lowagie.text.pdf.PdfName.TITLE);
    public static final PdfName TR = new PdfName("TR");
    public static final PdfName XFA = new PdfName(com.lowagie.text.pdf.PdfName.XFA);

    public PdfName(String name) {
        this(new com.lowagie.text.pdf.PdfName(name));
    }

    PdfName(com.lowagie.text.pdf.PdfName base) {
        super(base);
    }

    com.lowagie.text.pdf.PdfName name() {
        return (com.lowagie.text.pdf.PdfName) base;
    }
}

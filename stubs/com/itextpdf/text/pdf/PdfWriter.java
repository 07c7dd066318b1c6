// Stand-in for the PDF library's writer: wraps OpenPDF's com.lowagie.text.pdf.PdfWriter, created for the
// Document stand-in, and hands each call on to it.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class PdfWriter {

    public static final int DisplayDocTitle = com.lowagie.text.pdf.PdfWriter.DisplayDocTitle;

    final com.lowagie.text.pdf.PdfWriter w;
    private PdfContentByte directContent;
    private PdfContentByte directContentUnder;

    PdfWriter(final Document document, OutputStream os) throws DocumentException {
        try {
            w = com.lowagie.text.pdf.PdfWriter.getInstance(document, os);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
        // OpenPDF empties the page canvases, graphic state included, for the next page. The document's
        // accessible attributes (such as /Lang) go to the catalog before it is written.
        w.setPageEvent(new com.lowagie.text.pdf.PdfPageEventHelper() {
            @Override
            public void onEndPage(com.lowagie.text.pdf.PdfWriter writer, com.lowagie.text.Document doc) {
                for (PdfContentByte canvas : new PdfContentByte[] { directContent, directContentUnder }) {
                    if (canvas != null) {
                        canvas.font = null;
                    }
                }
            }

            @Override
            public void onCloseDocument(com.lowagie.text.pdf.PdfWriter writer, com.lowagie.text.Document doc) {
                for (Map.Entry<PdfName, PdfObject> e : document.getAccessibleAttributes().entrySet()) {
                    writer.getExtraCatalog().put(e.getKey().name(), PdfObject.unwrap(e.getValue()));
                }
            }
        });
    }

    public static PdfWriter getInstance(Document document, OutputStream os) throws DocumentException {
        return new PdfWriter(document, os);
    }

    /**
     * As getInstance(document, os), with the output's /Producer set to the given line.
     */
    static PdfWriter getInstance(Document document, OutputStream os, String producer) throws DocumentException {
        return new PdfWriter(document, os).withProducer(document, producer);
    }

    PdfWriter withProducer(Document document, String producer) {
        if (producer != null) {
            document.addProducer(producer);
        }
        return this;
    }

    public PdfDictionary getInfo() {
        return new PdfDictionary(w.getInfo());
    }

    public void createXmpMetadata() {
        w.createXmpMetadata();
    }

    public void setTagged() {
        w.setTagged();
    }

    public boolean isTagged() {
        return w.isTagged();
    }

    public void setPdfVersion(char version) {
        w.setPdfVersion(version);
    }

    public void setViewerPreferences(int preferences) {
        w.setViewerPreferences(preferences);
    }

    /**
     * Adds an /OutputIntents entry with the ICC profile embedded as its /DestOutputProfile.
     */
    public void setOutputIntents(String outputConditionIdentifier, String outputCondition, String registryName,
            String info, byte[] iccProfile) throws IOException {
        w.setOutputIntents(outputConditionIdentifier, outputCondition, registryName, info, iccProfile);
    }

    /**
     * The page canvas over the document's content; the same object for every page (the document must be open).
     */
    public PdfContentByte getDirectContent() {
        if (directContent == null) {
            directContent = new PdfContentByte(w.getDirectContent());
        }
        return directContent;
    }

    public PdfContentByte getDirectContentUnder() {
        if (directContentUnder == null) {
            directContentUnder = new PdfContentByte(w.getDirectContentUnder());
        }
        return directContentUnder;
    }

    public int getPageNumber() {
        return w.getPageNumber();
    }

    public int getCurrentPageNumber() {
        return w.getCurrentPageNumber();
    }

    public boolean isPageEmpty() {
        return w.isPageEmpty();
    }

    public Rectangle getPageSize() {
        return new Rectangle(w.getPageSize());
    }

    /**
     * Adds the annotation to the current page.
     */
    public void addAnnotation(PdfAnnotation annotation) {
        w.addAnnotation(annotation.annotation());
    }

    public PdfImportedPage getImportedPage(PdfReader reader, int pageNumber) {
        return new PdfImportedPage(w.getImportedPage(reader.reader, pageNumber), reader);
    }
}

// Stand-in for the PDF library's PDF/A writer: an OpenPDF-backed PdfWriter stand-in that writes the pdfaid part
// and conformance into the XMP metadata (OpenPDF's XmpWriter) and marks output intents as PDF/A ones.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;

import com.lowagie.text.xml.xmp.PdfA1Schema;
import com.lowagie.text.xml.xmp.XmpWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class PdfAWriter extends PdfWriter {

    private final PdfAConformanceLevel conformanceLevel;

    private PdfAWriter(Document document, OutputStream os, PdfAConformanceLevel conformanceLevel) throws DocumentException {
        super(document, os);
        this.conformanceLevel = conformanceLevel;
        // PDF/A-1 rests on PDF 1.4, PDF/A-2 and -3 on PDF 1.7.
        w.setPdfVersion("1".equals(conformanceLevel.getPart())
                ? com.lowagie.text.pdf.PdfWriter.VERSION_1_4 : com.lowagie.text.pdf.PdfWriter.VERSION_1_7);
    }

    static PdfAWriter getInstance(Document document, OutputStream os, PdfAConformanceLevel conformanceLevel,
            String producer) throws DocumentException {
        PdfAWriter writer = new PdfAWriter(document, os, conformanceLevel);
        writer.withProducer(document, producer);
        return writer;
    }

    /**
     * XMP from the current document information, plus the pdfaid schema of the conformance level.
     */
    @Override
    public void createXmpMetadata() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            XmpWriter xmp = new XmpWriter(out, w.getInfo(), com.lowagie.text.pdf.PdfWriter.PDFXNONE);
            PdfA1Schema pdfaid = new PdfA1Schema();
            pdfaid.addPart(conformanceLevel.getPart());
            pdfaid.addConformance(conformanceLevel.getConformance());
            xmp.addRdfDescription(pdfaid);
            xmp.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        w.setXmpMetadata(out.toByteArray());
    }

    @Override
    public void setOutputIntents(String outputConditionIdentifier, String outputCondition, String registryName,
            String info, byte[] iccProfile) throws IOException {
        super.setOutputIntents(outputConditionIdentifier, outputCondition, registryName, info, iccProfile);
        com.lowagie.text.pdf.PdfArray intents = w.getExtraCatalog().getAsArray(com.lowagie.text.pdf.PdfName.OUTPUTINTENTS);
        for (com.lowagie.text.pdf.PdfObject intent : intents.getElements()) {
            ((com.lowagie.text.pdf.PdfDictionary) intent).put(com.lowagie.text.pdf.PdfName.S,
                    com.lowagie.text.pdf.PdfName.GTS_PDFA1);
        }
    }
}

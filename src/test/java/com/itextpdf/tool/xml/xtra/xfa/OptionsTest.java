package com.itextpdf.tool.xml.xtra.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Output options.
 */
public class OptionsTest {

    static final String TEMPLATE = "<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">"
            + "<subform name=\"root\" layout=\"tb\"><pageSet><pageArea name=\"p\">"
            + "<contentArea x=\"0.5in\" y=\"0.5in\" w=\"7.5in\" h=\"10in\"/>"
            + "<medium stock=\"letter\" short=\"8.5in\" long=\"11in\"/></pageArea></pageSet>"
            + "<field name=\"amount\" w=\"3in\" h=\"0.3in\"><ui><numericEdit/></ui>"
            + "<format><picture>num{z,zzz,zz9.99}</picture></format><font typeface=\"Helvetica\"/></field>"
            + "<field name=\"note\" w=\"3in\" h=\"0.3in\"><ui><textEdit/></ui><font typeface=\"Helvetica\"/></field>"
            + "</subform></template>";
    static final String DATASETS = "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">"
            + "<xfa:data><root><amount>1234.5</amount><note>FromData</note></root></xfa:data></xfa:datasets>";

    @BeforeAll
    static void license() {
        TestLicense.register();
    }

    static byte[] xdp(String... packets) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">"
                + String.join("", packets) + "</xdp:xdp>").getBytes(StandardCharsets.UTF_8);
    }

    static PdfReader flattenXdp(XFAFlattener flattener, byte[] xdp) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        flattener.flattenXDP(new ByteArrayInputStream(xdp), out);
        return new PdfReader(out.toByteArray());
    }

    static String text(PdfReader reader) throws Exception {
        return new PdfTextExtractor(reader).getTextFromPage(1);
    }

    @Test
    public void pdfA2BHasXmpPdfaIdAndOutputIntent() throws Exception {
        byte[] icc = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        XFAFlattenerProperties properties = new XFAFlattenerProperties()
                .setConformanceLevel(XFAFlattenerProperties.ConformanceLevel.PDF_A_2B)
                .setOutputIntent(new XFAFlattenerProperties.OutputIntent("sRGB IEC61966-2.1", "",
                        "http://www.color.org", "sRGB", icc));
        PdfReader reader = flattenXdp(new XFAFlattener().setFlattenerProperties(properties), xdp(TEMPLATE, DATASETS));
        String xmp = new String(reader.getMetadata(), StandardCharsets.UTF_8);
        assertTrue(xmp.matches("(?s).*pdfaid:part(>|=\")2.*"), xmp);
        assertTrue(xmp.matches("(?s).*pdfaid:conformance(>|=\")B.*"), xmp);
        PdfArray intents = reader.getCatalog().getAsArray(PdfName.OUTPUTINTENTS);
        assertEquals(1, intents.size());
        assertNotNull(intents.getAsDict(0).get(PdfName.DESTOUTPUTPROFILE));
    }

    @Test
    public void taggedMetadataVersionAndDefaultLocale() throws Exception {
        XFAFlattenerProperties properties = new XFAFlattenerProperties().setTagged(true).setPdfVersion('7')
                .setMetaData(new MetaData().setTitle("Options").setAuthor("Tester"));
        PdfReader reader = flattenXdp(new XFAFlattener().setFlattenerProperties(properties)
                .setDefaultLocale(Locale.GERMANY), xdp(TEMPLATE, DATASETS));
        assertEquals('7', reader.getPdfVersion());
        assertEquals("Options", reader.getInfo().get("Title"));
        assertEquals("Tester", reader.getInfo().get("Author"));
        PdfDictionary markInfo = reader.getCatalog().getAsDict(PdfName.MARKINFO);
        assertTrue(markInfo != null || reader.getCatalog().get(PdfName.STRUCTTREEROOT) != null);
        // the template names no locale, so de_DE symbols format the amount
        assertTrue(text(reader).contains("1.234,50"), text(reader));
    }
}

package com.itextpdf.tool.xml.xtra.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.ctx.ObjectContext;
import com.itextpdf.tool.xml.xtra.xfa.bind.DataBindReference;
import com.itextpdf.tool.xml.xtra.xfa.bind.DataTreeResolver;
import com.itextpdf.tool.xml.xtra.xfa.bind.DataTreeResolverContext;
import com.itextpdf.tool.xml.xtra.xfa.exceptions.IncorrectXFAStructureException;
import com.itextpdf.tool.xml.xtra.xfa.exceptions.XFAFlattenerUnexpectedUsageException;
import com.itextpdf.tool.xml.xtra.xfa.font.NoAcroFormFound;
import com.itextpdf.tool.xml.xtra.xfa.pipe.TemplateBuilderPipeline;
import com.itextpdf.tool.xml.xtra.xfa.pipe.XFAFlattenerData;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Packets, form model and data binding: XDP and PDF input, data merge, error paths.
 */
class ModelTest {

    @BeforeAll
    static void license() {
        TestLicense.register();
    }

    @AfterAll
    static void unlicense() {
        TestLicense.unregister();
    }

    @Test
    void xdpStreamMergesData() throws Exception {
        String text = text(flattenXdp(xdp()));
        for (String s : new String[] {"Jane Example", "1'234.50", "Alpha", "Beta", "Overnight", "NoBind", "Everywhere"}) {
            assertTrue(text.contains(s), s + " in " + text);
        }
        assertFalse(text.contains("Ignored"), "match=none field takes no data");
        // one line per record, and the dataRef field shows the third record again
        assertEquals(2, text.split("Gamma", -1).length - 1, text);
    }

    @Test
    void xdpAsDomDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        org.w3c.dom.Document dom = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xdp()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XFAFlattener().flattenXDP(dom, out);
        assertTrue(text(out.toByteArray()).contains("Jane Example"));
    }

    @Test
    void pdfWithPacketArrayOrStreamKeepsInfo() throws Exception {
        for (boolean stream : new boolean[] {false, true}) {
            byte[] result = flattenPdf(xfaPdf(stream, null), null);
            assertTrue(text(result).contains("Jane Example"));
            PdfReader reader = new PdfReader(result);
            assertEquals("Model sample", reader.getInfo().get("Title"));
            assertTrue(reader.getInfo().get("Producer").contains("source tool"), reader.getInfo().get("Producer"));
        }
        // an XDP whose pdf packet carries the PDF: its info is kept too
        String withPdf = new String(xdp(), StandardCharsets.UTF_8).replace("</xdp:xdp>",
                "<pdf xmlns=\"http://ns.adobe.com/xdp/pdf/\"><document><chunk>"
                + Base64.getEncoder().encodeToString(xfaPdf(false, null)) + "</chunk></document></pdf></xdp:xdp>");
        assertEquals("Model sample", new PdfReader(flattenXdp(withPdf.getBytes(StandardCharsets.UTF_8))).getInfo().get("Title"));
        // a source without an Info dictionary
        String noInfo = new String(xfaPdf(false, null), StandardCharsets.ISO_8859_1).replace("/Info", "/Xnfo");
        assertTrue(text(flattenPdf(noInfo.getBytes(StandardCharsets.ISO_8859_1), null)).contains("Jane Example"));
    }

    @Test
    void flattenWithoutLicenceIsRefused() throws Exception {
        TestLicense.unregister();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Exception e = assertThrows(Exception.class,
                    () -> new XFAFlattener().flattenXDP(new ByteArrayInputStream(xdp()), out));
            assertTrue(String.valueOf(e.getMessage()).contains("No license is loaded"), e.getMessage());
            assertEquals(0, out.size());
        } finally {
            TestLicense.register();
        }
    }

    @Test
    void passwordProtectedPdf() throws Exception {
        byte[] pdf = xfaPdf(false, "secret");
        assertTrue(text(flattenPdf(pdf, "secret")).contains("Jane Example"));
    }

    @Test
    void errorPaths() throws Exception {
        String noTemplate = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><xfa:datasets xmlns:xfa=\"x\">"
                + "<xfa:data><a>1</a></xfa:data></xfa:datasets></xdp:xdp>";
        assertThrows(IncorrectXFAStructureException.class, () -> flattenXdp(noTemplate.getBytes(StandardCharsets.UTF_8)));
        assertThrows(NoAcroFormFound.class, () -> flattenPdf(plainPdf(), null));
        XFAFlattener flattener = new XFAFlattener();
        flattener.flattenXDP(new ByteArrayInputStream(xdp()), new ByteArrayOutputStream());
        assertThrows(XFAFlattenerUnexpectedUsageException.class,
                () -> flattener.flattenXDP(new ByteArrayInputStream(xdp()), new ByteArrayOutputStream()));
    }

    @Test
    void templatePacketPrototypesVersionAndRichText() throws Exception {
        String template = "<template xmlns=\"http://www.xfa.org/schema/xfa-template/2.6/\">"
                + "<?originalXFAVersion http://www.xfa.org/schema/xfa-template/2.5/ LegacyPlusPrint:1?>"
                + "<subform name=\"f\"><field name=\"a\" usehref=\"lib.xdp#som($template.#subform.proto)\" w=\"1in\"/>"
                + "<draw id=\"d\"><font size=\"9pt\"/></draw><draw use=\"#d\"/>"
                + "<exData contentType=\"text/html\"><body xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<p>Thank <b>you</b></p><p>Bye</p></body></exData></subform></template>";
        String lib = "<template><subform name=\"proto\" w=\"2in\" h=\"1in\"><ui><textEdit/></ui></subform></template>";
        TemplateBuilderPipeline pipeline = new TemplateBuilderPipeline(null,
                href -> "lib.xdp".equals(href) ? new ByteArrayInputStream(lib.getBytes(StandardCharsets.UTF_8)) : null);
        XFAWorker worker = new XFAWorker(pipeline);
        new XMLParser(false, worker).parse(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), true);
        XFATemplateTag root = ((XFAFlattenerData) ((ObjectContext<?>) worker.getWorkerContext()
                .get(pipeline.getContextKey())).get()).getTemplateDom();
        XFAWorker.closeWorkerContext();
        assertEquals(2.6f, pipeline.getXfaVersion());
        assertTrue(pipeline.isLegacyPlusPrint());
        XFATemplateTag subform = (XFATemplateTag) root.getChild("subform", "");
        XFATemplateTag field = (XFATemplateTag) subform.getChildren().get(0);
        assertEquals("1in", field.getAttributes().get("w"), "own attribute wins");
        assertEquals("1in", field.retrieveAttribute("h"));
        assertNotNull(field.retrieveChild("ui"));
        assertNotNull(((XFATemplateTag) subform.getChildren().get(2)).retrieveChild("font"));
        XFATemplateTag exData = (XFATemplateTag) subform.getChild("exData", "");
        assertEquals(2, exData.getRichText().size());
        assertEquals(2, exData.getRichText().get(0).getChunks().size() - 1, "two runs and a line end");
    }

    @Test
    void dataReferencesAndFictiveTags() {
        DataTag root = new DataTag("doc");
        for (String v : new String[] {"A", "B", "C"}) {
            DataTag line = new DataTag("line");
            DataTag desc = new DataTag("desc");
            desc.setValue(v);
            line.addChild(desc);
            root.addChild(line);
        }
        List<Tag> all = new ArrayList<Tag>();
        DataTreeResolver.fillDataList(all, DataBindReference.createFromSom("line[*].desc"), 0, root, false, null);
        assertEquals(3, all.size());
        List<Tag> third = new ArrayList<Tag>();
        DataTreeResolver.fillDataList(third, DataBindReference.createFromSom("doc.line[2].desc"), 0, root, false, null);
        assertEquals("C", ((DataTag) third.get(0)).getValue());
        List<Tag> none = new ArrayList<Tag>();
        DataTreeResolver.fillDataList(none, DataBindReference.createSimple("qty"), 0, root, false, null);
        assertTrue(none.isEmpty());
        DataTreeResolverContext context = new DataTreeResolverContext();
        DataTreeResolver.fillDataList(none, DataBindReference.createFromSom("extra.qty"), 0, root, true, context);
        assertEquals(2, context.getFictiveDataTags().size());
        assertTrue(((DataTag) none.get(0)).isFictive());
        assertEquals("extra", none.get(0).getParent().getName());
        // an exclGroup's value gets fictive children for its buttons and must keep its text
        DataTag payment = new DataTag("payment");
        payment.setValue("cash");
        DataTreeResolver.fillDataList(new ArrayList<Tag>(), DataBindReference.createSimple("card"), 0, payment, true, context);
        assertEquals("cash", payment.getValue());
    }

    private static byte[] xdp() throws Exception {
        try (InputStream in = ModelTest.class.getResourceAsStream("model.xdp")) {
            return in.readAllBytes();
        }
    }

    private static byte[] flattenXdp(byte[] xdp) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XFAFlattener().flattenXDP(new ByteArrayInputStream(xdp), out);
        return out.toByteArray();
    }

    private static byte[] flattenPdf(byte[] pdf, String password) throws Exception {
        XFAFlattenerProperties properties = new XFAFlattenerProperties();
        if (password != null) {
            properties.setReaderProperties(new XFAFlattenerProperties.ReaderProperties()
                    .setPassword(password.getBytes(StandardCharsets.US_ASCII)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XFAFlattener().setFlattenerProperties(properties).flatten(new ByteArrayInputStream(pdf), out);
        return out.toByteArray();
    }

    private static String text(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            sb.append(new PdfTextExtractor(reader).getTextFromPage(i)).append('\n');
        }
        return sb.toString();
    }

    private static byte[] plainPdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("base"));
        document.close();
        return out.toByteArray();
    }

    /**
     * The model XDP in a PDF's AcroForm: as template and datasets packets, or as one stream.
     */
    private static byte[] xfaPdf(boolean asStream, String password) throws Exception {
        String xdp = new String(xdp(), StandardCharsets.UTF_8);
        if (asStream) {
            return xfaPdf(password, xdp);
        }
        List<String> packets = new ArrayList<String>();
        for (String[] packet : new String[][] {{"template", "template"}, {"datasets", "xfa:datasets"}}) {
            Matcher m = Pattern.compile("<" + packet[1] + "[\\s>].*?</" + packet[1] + ">", Pattern.DOTALL).matcher(xdp);
            assertTrue(m.find());
            packets.add(packet[0]);
            packets.add(m.group());
        }
        return xfaPdf(password, packets.toArray(new String[0]));
    }

    static byte[] xfaPdf(String password, String... xfa) throws Exception {
        return xfaPdf(plainPdf(), 0, password, xfa);
    }

    /**
     * The source PDF, its first page turned by the rotation, with an AcroForm that carries the XFA:
     * one XDP as a stream, or packet names and packets as an array of names and streams.
     */
    static byte[] xfaPdf(byte[] source, int rotation, String password, String... xfa) throws Exception {
        PdfReader reader = new PdfReader(source);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(reader, out);
        if (rotation != 0) {
            reader.getPageN(1).put(PdfName.ROTATE, new PdfNumber(rotation));
        }
        if (password != null) {
            stamper.setEncryption(password.getBytes(StandardCharsets.US_ASCII), "owner".getBytes(StandardCharsets.US_ASCII),
                    PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        }
        PdfWriter writer = stamper.getWriter();
        PdfDictionary acroForm = new PdfDictionary();
        acroForm.put(PdfName.FIELDS, new PdfArray());
        if (xfa.length == 1) {
            acroForm.put(PdfName.XFA, writer.addToBody(new PdfStream(xfa[0].getBytes(StandardCharsets.UTF_8))).getIndirectReference());
        } else {
            PdfArray packets = new PdfArray();
            for (int i = 0; i < xfa.length; i += 2) {
                packets.add(new PdfString(xfa[i]));
                packets.add(writer.addToBody(new PdfStream(xfa[i + 1].getBytes(StandardCharsets.UTF_8))).getIndirectReference());
            }
            acroForm.put(PdfName.XFA, packets);
        }
        reader.getCatalog().put(PdfName.ACROFORM, writer.addToBody(acroForm).getIndirectReference());
        Map<String, String> info = new HashMap<String, String>();
        info.put("Title", "Model sample");
        info.put("Producer", "source tool");
        stamper.setInfoDictionary(info);
        stamper.close();
        return out.toByteArray();
    }
}

package com.itextpdf.tool.xml.xtra.xfa;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfAppearance;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drawing: fields, captions, borders, check boxes, images and wrapped text in the flattened page;
 * an interactiveForms PDF shows its rotated source page beneath, upright, with its annotations turned along.
 */
class DrawFlattenTest {

    @BeforeAll
    static void license() {
        TestLicense.register();
    }

    @AfterAll
    static void unlicense() {
        TestLicense.unregister();
    }

    private static String xdp() throws Exception {
        try (InputStream in = DrawFlattenTest.class.getResourceAsStream("draw.xdp")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void drawsFieldsCaptionsChecksAndWrappedText() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XFAFlattener().flattenXDP(new ByteArrayInputStream(xdp().getBytes(StandardCharsets.UTF_8)), out);
        byte[] pdf = out.toByteArray();
        PdfReader reader = new PdfReader(pdf);
        assertEquals(1, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text.contains("Customer") && text.contains("Jane Example") && text.contains("Express"), text);
        assertFalse(text.contains("Hidden value"), "hidden nodes are not drawn");
        assertFalse(text.contains("Ghost value"), "invisible nodes take space only");
        assertFalse(text.contains("one two three four five six seven eight"), "the note wraps");
        assertTrue(text.contains("one two") && text.contains("eight"), text);
        assertFalse(text.contains("iVBOR"), "an image value is drawn as an image");
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("/Subtype/Image"));
        String content = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(content.contains("2 w"), "the customer box has a 2pt edge");
        assertTrue(content.contains("1 w"), "the check mark is stroked at a tenth of the box size");
        assertTrue(content.contains("0.60784 0.75294 0.8549 rg"), "the chosen item of the open list is highlighted");
    }

    @Test
    void richTextShowsTheValueOfAnEmbeddedField() throws Exception {
        String xdp = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">"
                + "<subform name=\"form\" layout=\"tb\"><pageSet><pageArea name=\"P\"><contentArea w=\"8in\" h=\"10in\"/>"
                + "<medium stock=\"letter\" short=\"8.5in\" long=\"11in\"/></pageArea></pageSet>"
                + "<draw name=\"sum\" w=\"3in\" h=\"0.3in\"><value><exData contentType=\"text/html\">"
                + "<body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">"
                + "<p>Total: <span xfa:embed=\"total\" xfa:embedType=\"som\" xfa:embedMode=\"raw\"/> EUR</p></body></exData></value></draw>"
                + "<field name=\"total\" w=\"2in\" h=\"0.3in\"><ui><textEdit/></ui></field></subform></template>"
                + "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data><form><total>42.50</total></form>"
                + "</xfa:data></xfa:datasets></xdp:xdp>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XFAFlattener().flattenXDP(new ByteArrayInputStream(xdp.getBytes(StandardCharsets.UTF_8)), out);
        String text = new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1);
        assertTrue(text.contains("Total: 42.50 EUR"), text);
    }

    @Test
    void drawsLineRectangleAndArcValues() throws Exception {
        String template = "<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">"
                + "<subform name=\"form\" layout=\"tb\"><pageSet><pageArea name=\"P\"><contentArea x=\"0.5in\" y=\"0.5in\" w=\"7.5in\" h=\"10in\"/>"
                + "<medium stock=\"letter\" short=\"8.5in\" long=\"11in\"/></pageArea></pageSet>"
                + "<subform name=\"body\" layout=\"position\" w=\"7.5in\" h=\"6in\">"
                + "<draw name=\"title\" x=\"0in\" y=\"0in\" w=\"5in\" h=\"0.3in\"><value><text>Shapes below</text></value></draw>"
                + "<draw name=\"rule\" x=\"0in\" y=\"0.5in\" w=\"7in\" h=\"0in\"><value><line><edge thickness=\"2pt\"/></line></value></draw>"
                + "<draw name=\"box\" x=\"0in\" y=\"1in\" w=\"3in\" h=\"1.5in\"><value><rectangle><edge thickness=\"1pt\"><color value=\"0,0,255\"/></edge>"
                + "<fill><color value=\"255,255,0\"/></fill></rectangle></value></draw>"
                + "<draw name=\"circle\" x=\"4in\" y=\"1in\" w=\"1.5in\" h=\"1.5in\"><value><arc circular=\"1\" sweepAngle=\"360\"><edge/></arc></value></draw>"
                + "<draw name=\"after\" x=\"0in\" y=\"3in\" w=\"5in\" h=\"0.3in\"><value><text>Text after the shapes</text></value></draw>"
                + "</subform></subform></template>";
        PdfReader reader = OptionsTest.flattenXdp(new XFAFlattener(), OptionsTest.xdp(template));
        String text = OptionsTest.text(reader);
        assertTrue(text.contains("Shapes below") && text.contains("Text after the shapes"), text);
        String content = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(content.contains("2 w\n0 0 0 RG\n[] 0 d\n0 0 m\n504 0 l\nS"), "the 7in rule: " + content);
        assertTrue(content.contains("1 1 0 rg\n0 -108 216 108 re\nf\n1 w\n0 0 1 RG"), "the yellow box, blue-edged: " + content);
        assertTrue(content.contains("108 -54 m\n108 -24.18 83.82 0 54 0 c"), "the circle starts at three o'clock: " + content);
        assertEquals(4, content.split(" c\n").length - 1, "the circle is four curves");
    }

    /** A US letter page with a background text and frame, /Rotate 90, one text note and the XDP as its XFA. */
    private static byte[] rotatedPdf(String xdp) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        Document document = new Document(PageSize.LETTER);
        PdfWriter writer = PdfWriter.getInstance(document, plain);
        document.open();
        document.add(new Paragraph("STATIC BACKGROUND"));
        PdfAnnotation note = PdfAnnotation.createText(writer, new Rectangle(100, 100, 200, 150), "Note", "copied", false, null);
        note.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, PdfAppearance.createAppearance(writer, 100, 50));
        writer.addAnnotation(note);
        document.close();
        return ModelTest.xfaPdf(plain.toByteArray(), 90, null, xdp);
    }

    @Test
    void interactiveFormsDrawsTheSourcePageUprightWithItsAnnotations() throws Exception {
        String xdp = xdp().replaceAll("<field name=\"secret\".*?</field>", "").replace("<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">",
                "<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\" baseProfile=\"interactiveForms\">");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XFAFlattener().flatten(new ByteArrayInputStream(rotatedPdf(xdp)), out);
        PdfReader reader = new PdfReader(out.toByteArray());
        assertEquals(0, reader.getPageRotation(1));
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text.contains("Jane Example"), text);
        PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        assertNotNull(xobjects, "the source page is drawn as a form XObject");
        PRStream source = null;
        for (PdfName key : xobjects.getKeys()) {
            PRStream s = (PRStream) PdfReader.getPdfObject(xobjects.get(key));
            if (new String(PdfReader.getStreamBytes(s), StandardCharsets.ISO_8859_1).contains("STATIC BACKGROUND")) {
                source = s;
            }
        }
        assertNotNull(source);
        // turned by -90 degrees into the first quadrant: (x, y) -> (y, 612 - x)
        assertEquals("[0, -1, 1, 0, 0, 612]", PdfReader.getPdfObject(source.get(PdfName.MATRIX)).toString());
        PdfArray annots = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
        assertEquals(1, annots.size());
        PdfDictionary note = (PdfDictionary) PdfReader.getPdfObject(annots.getPdfObject(0));
        assertEquals("copied", note.getAsString(PdfName.CONTENTS).toUnicodeString());
        assertEquals("[100, 412, 150, 512]", note.getAsArray(PdfName.RECT).toString());
        PdfDictionary appearance = (PdfDictionary) PdfReader.getPdfObject(note.getAsDict(PdfName.AP).get(PdfName.N));
        assertEquals("[0, -1, 1, 0, 0, 0]", appearance.getAsArray(PdfName.MATRIX).toString(), "turned with the page");
    }
}

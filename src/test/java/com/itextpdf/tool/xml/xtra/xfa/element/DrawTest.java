package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The drawing rules: text wrapping and alignment, rich text, password and comb, check marks, border edges.
 */
public class DrawTest {

    /** A template node: attributes as "k=v|k=v", then children. */
    static XFATemplateTag t(String name, String attrs, Tag... children) {
        XFATemplateTag tag = new XFATemplateTag(name);
        for (String kv : attrs != null ? attrs.split("\\|") : new String[0]) {
            tag.getAttributes().put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        for (Tag c : children) {
            tag.addChild(c);
        }
        return tag;
    }

    static XFATemplateTag text(String name, String text) {
        XFATemplateTag tag = t(name, null);
        tag.addContent(text);
        return tag;
    }

    static PdfContentByte canvas() throws Exception {
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new ByteArrayOutputStream());
        document.open();
        return writer.getDirectContent().getDuplicate(false);
    }

    static String drawn(PdfContentByte canvas) {
        return canvas.getInternalBuffer().toString();
    }

    /** x and y of each text matrix set on the canvas. */
    static List<float[]> textPositions(PdfContentByte canvas) {
        List<float[]> list = new ArrayList<float[]>();
        Matcher m = Pattern.compile("1 0 0 1 (\\S+) (\\S+) Tm").matcher(drawn(canvas));
        while (m.find()) {
            list.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))});
        }
        return list;
    }

    static TextDrawer drawer(XFATemplateTag node, Object... content) {
        return new TextDrawer(node, null, Arrays.asList(content), null);
    }

    static List<float[]> draw(String para, String text, XFARectangle box) throws Exception {
        PdfContentByte canvas = canvas();
        drawer(t("draw", null, t("para", para)), text).draw(canvas, box, null);
        return textPositions(canvas);
    }

    @Test
    public void wrapsWordsAtTheBoxWidth() {
        TextDrawer d = drawer(null, "aaaa bbbb cccc\ndd");
        List<TextDrawer.Piece> unwrapped = d.layout(null).get(0).pieces;
        float word = unwrapped.get(0).width;
        List<TextDrawer.Line> lines = d.layout(word * 2.5f);
        assertEquals(3, lines.size());
        assertEquals(word * 2 + unwrapped.get(1).width, lines.get(0).width, 0.01, "no trailing space");
        assertEquals("cccc", lines.get(1).pieces.get(0).text);
        assertEquals(3 * 12f, d.getHeight(word * 2.5f), 0.01);
        assertEquals(2, drawer(null, "aaaaaaaa").layout(word).size(), "a word longer than the line is cut");
    }

    @Test
    public void alignsLinesInTheBox() throws Exception {
        XFARectangle box = new XFARectangle(100f, 500f, 200f, 50f);
        float width = drawer(null, "ab").getWidth();
        // one 10pt line is 12pt high, its baseline 9pt below its top
        assertEquals(100, draw("vAlign=top", "ab", box).get(0)[0], 0.01);
        assertEquals(491, draw("vAlign=top", "ab", box).get(0)[1], 0.01);
        assertEquals(300 - width, draw("hAlign=right|vAlign=bottom", "ab", box).get(0)[0], 0.01);
        assertEquals(453, draw("hAlign=right|vAlign=bottom", "ab", box).get(0)[1], 0.01);
        assertEquals(200 - width / 2, draw("hAlign=center|vAlign=middle", "ab", box).get(0)[0], 0.01);
        assertEquals(472, draw("hAlign=center|vAlign=middle", "ab", box).get(0)[1], 0.01);
        // justify: a wrapped line ends at the right edge, the paragraph's last line stays left
        List<TextDrawer.Piece> unwrapped = drawer(null, "aa bb cc dd").layout(null).get(0).pieces;
        float twoWords = unwrapped.get(2).x + unwrapped.get(2).width;
        List<float[]> pos = draw("hAlign=justify", "aa bb cc dd", new XFARectangle(0f, 100f, twoWords + 5, 50f));
        assertEquals(twoWords + 5 - unwrapped.get(2).width, pos.get(1)[0], 0.01);
        assertEquals(pos.get(2)[0] + unwrapped.get(6).x - unwrapped.get(4).x, pos.get(3)[0], 0.01);
    }

    @Test
    public void continuesTextCutByTheBoundingBox() throws Exception {
        TextDrawer d = drawer(null, "a\nb\nc");
        PdfContentByte first = canvas();
        assertEquals(PositionResult.State.CONTENT_PART,
                d.draw(first, new XFARectangle(0f, 100f, 50f, 36f), new XFARectangle(0f, 100f, 50f, 30f)));
        assertEquals(2, textPositions(first).size());
        PdfContentByte next = canvas();
        assertEquals(PositionResult.State.FULL_CONTENT,
                d.draw(next, new XFARectangle(0f, 100f, 50f, 36f), new XFARectangle(0f, 80f, 50f, 80f)));
        assertEquals(1, textPositions(next).size());
        assertEquals(80 - 9, textPositions(next).get(0)[1], 0.01, "the rest starts at the area top");
    }

    static Chunk css(String text, String... kv) {
        Chunk c = new Chunk(text);
        Map<String, String> css = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            css.put(kv[i], kv[i + 1]);
        }
        c.getAttributes().put(TextDrawer.CSS, css);
        return c;
    }

    @Test
    public void richTextStylesChangeTheNodeFont() {
        Phrase p1 = new Phrase(css("Thank you ", "text-align", "center"));
        p1.add(css("order", "font-weight", "bold", "text-align", "center"));
        p1.add(new Chunk("\n"));
        Phrase p2 = new Phrase(css("red", "color", "#ff0000", "font-size", "14pt", "font-style", "italic"));
        TextDrawer d = drawer(t("draw", null, t("font", "size=9pt")), p1, p2);
        List<TextDrawer.Line> lines = d.layout(null);
        assertEquals("center", lines.get(0).hAlign);
        assertNull(lines.get(1).hAlign);
        Chunk bold = d.getContent().get(0).getChunks().get(1);
        assertTrue(bold.getFont().getBaseFont().getPostscriptFontName().contains("Bold"));
        assertEquals(9f, bold.getFont().getSize(), 0.01);
        Chunk red = d.getContent().get(1).getChunks().get(0);
        assertEquals(new BaseColor(255, 0, 0), red.getFont().getColor());
        assertEquals(14f, red.getFont().getSize(), 0.01);
        assertTrue(red.getFont().getBaseFont().getPostscriptFontName().contains("Oblique"));
    }

    @Test
    public void passwordsAreMaskedAndCombsSpreadCharacters() throws Exception {
        TextDrawer password = drawer(t("field", null, t("ui", null, t("passwordEdit", "passwordChar=#"))), "secret");
        assertEquals("######", password.layout(null).get(0).pieces.get(0).text);
        PdfContentByte canvas = canvas();
        drawer(t("field", null, t("ui", null, t("textEdit", null, t("comb", "numberOfCells=4")))), "ab")
                .draw(canvas, new XFARectangle(0f, 20f, 40f, 20f), null);
        assertEquals(10, textPositions(canvas).get(1)[0] - textPositions(canvas).get(0)[0], 0.01);
    }

    @Test
    public void checkMarksFollowOnOffAndNeutralValues() throws Exception {
        XFATemplateTag field = t("field", null, t("items", null, text("integer", "1"), text("integer", "0"),
                text("integer", "2")));
        assertEquals(CheckButtonElement.ON, CheckButtonElement.getState(field, "1"));
        assertEquals(CheckButtonElement.ON, CheckButtonElement.getState(field, 1.0));
        assertEquals(CheckButtonElement.OFF, CheckButtonElement.getState(field, "0"));
        assertEquals(CheckButtonElement.OFF, CheckButtonElement.getState(field, null));
        assertEquals(CheckButtonElement.NEUTRAL, CheckButtonElement.getState(field, "2"));

        XFATemplateTag round = t("checkButton", "shape=round");
        t("field", "h=20pt", t("ui", null, round));
        CheckButtonElement radio = new CheckButtonElement(round, new XFARectangle(0f, 20f, 100f, 20f), null, null);
        assertEquals("circle", radio.getMark());
        assertEquals(15, radio.getMarkBox().getUry(), 0.01, "10pt box centred vertically");
        PdfContentByte off = canvas();
        radio.draw(off, null);
        assertTrue(drawn(off).contains(" c\n") && !drawn(off).contains("\nf\n"), "off: the round box, no mark");
        PdfContentByte on = canvas();
        CheckButtonElement.drawMark(on, radio.getMarkBox(), "check", BaseColor.BLACK);
        assertTrue(drawn(on).matches("(?s).*1 w\n.* m\n.* l\n.* l\nS.*"), drawn(on));
    }

    @Test
    public void bordersDrawEdgesFillAndPresence() throws Exception {
        PdfContentByte uniform = canvas();
        new BorderDrawer(t("border", null, t("edge", "thickness=2pt", t("color", "value=200,0,0"))))
                .draw(uniform, new XFARectangle(10f, 100f, 50f, 20f));
        String s = drawn(uniform);
        assertTrue(s.contains("2 w") && s.contains("0.78431 0 0 RG") && s.contains("10 80 50 20 re\nS"), s);

        PdfContentByte edges = canvas();
        new BorderDrawer(t("border", null, t("edge", null), t("edge", "presence=hidden"), t("edge", "stroke=dashed"),
                t("edge", null), t("fill", null, t("color", "value=0,0,255")))).draw(edges, new XFARectangle(0f, 10f, 10f, 10f));
        s = drawn(edges);
        assertEquals(3, s.split("\nS").length - 1, s);
        assertTrue(s.contains("0 0 1 rg") && s.contains("0 0 10 10 re\nf") && s.contains("] 0 d"), s);

        assertTrue(new BorderDrawer(t("border", "presence=hidden", t("edge", null))).isEmpty());
        assertTrue(new BorderDrawer(t("border", null, t("edge", "presence=invisible"))).isEmpty());
        PdfContentByte rounded = canvas();
        new BorderDrawer(t("border", null, t("edge", null), t("corner", "radius=3pt"))).draw(rounded,
                new XFARectangle(0f, 10f, 10f, 10f));
        assertTrue(drawn(rounded).contains(" c\n"));
    }

    @Test
    public void linesFollowTheirSlopeAndArcsTheirAngles() throws Exception {
        XFARectangle box = new XFARectangle(0f, 10f, 20f, 10f);
        PdfContentByte falling = canvas();
        new BorderDrawer(t("line", null, t("edge", null))).draw(falling, box);
        assertTrue(drawn(falling).contains("0 10 m\n20 0 l\nS"), drawn(falling));
        PdfContentByte rising = canvas();
        new BorderDrawer(t("line", "slope=/", t("edge", null))).draw(rising, box);
        assertTrue(drawn(rising).contains("0 0 m\n20 10 l\nS"), drawn(rising));
        // a circle of radius 5 centred in the box, a quarter from twelve to nine o'clock
        PdfContentByte arc = canvas();
        new BorderDrawer(t("arc", "circular=1|startAngle=90|sweepAngle=90")).draw(arc, box);
        assertTrue(drawn(arc).matches("(?s).*10 10 m\n[^\n]* 5 5 c\nS.*"), drawn(arc));
    }
}

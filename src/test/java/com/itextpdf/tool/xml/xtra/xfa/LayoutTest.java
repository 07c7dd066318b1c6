package com.itextpdf.tool.xml.xtra.xfa;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pagination and the layout rules it rests on: overflow with leaders and trailers, breaks to
 * page areas, duplex blank pages, content areas in order, keep intact, flow and positioned layouts,
 * tables, growable fields and presence.
 */
class LayoutTest {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">";

    @BeforeAll
    static void license() {
        TestLicense.register();
    }

    @AfterAll
    static void unlicense() {
        TestLicense.unregister();
    }

    private static String[] flatten(String body, String data, XFAFlattener.ViewMode mode) throws Exception {
        String xdp = HEAD + body + "</template>" + (data == null ? "" : "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">"
                + "<xfa:data>" + data + "</xfa:data></xfa:datasets>") + "</xdp:xdp>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XFAFlattener().setViewMode(mode).flattenXDP(new ByteArrayInputStream(xdp.getBytes(StandardCharsets.UTF_8)), out);
        PdfReader reader = new PdfReader(out.toByteArray());
        String[] pages = new String[reader.getNumberOfPages() + 1];
        pages[0] = "";
        for (int i = 1; i < pages.length; i++) {
            pages[i] = new PdfTextExtractor(reader).getTextFromPage(i)
                    + " [" + (int) reader.getPageSize(i).getWidth() + "x" + (int) reader.getPageSize(i).getHeight() + "]";
        }
        return pages;
    }

    private static String rows(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            sb.append("<row><c>Item ").append(i).append("</c></row>");
        }
        return sb.toString();
    }

    private static final String ROW = "<subform name=\"row\" layout=\"tb\" w=\"3in\"><occur min=\"1\" max=\"-1\"/>"
            + "<field name=\"c\" w=\"3in\" h=\"0.25in\"><ui><textEdit/></ui></field></subform>";

    @Test
    void overflowsWithLeadersTrailersAndPageCounts() throws Exception {
        String[] pages = flatten("<subform name=\"doc\" layout=\"tb\"><pageSet><pageArea name=\"P\">"
                + "<contentArea x=\"1in\" y=\"1in\" w=\"6in\" h=\"3in\"/><medium stock=\"letter\"/>"
                + "<field name=\"no\" x=\"1in\" y=\"10in\" w=\"6in\" h=\"0.3in\"><ui><textEdit/></ui><calculate><script contentType=\"application/x-javascript\">"
                + "\"Page \" + xfa.layout.page(this) + \"/\" + xfa.layout.pageCount()</script></calculate></field></pageArea></pageSet>"
                + "<subform name=\"list\" layout=\"tb\" w=\"3in\"><overflow leader=\"head\" trailer=\"#cont\"/>" + ROW + "</subform>"
                + "<subform name=\"end\" w=\"3in\" h=\"1in\"><breakBefore targetType=\"pageArea\" target=\"P\" startNew=\"1\"/>"
                + "<draw w=\"3in\" h=\"0.3in\"><value><text>The end</text></value></draw></subform>"
                + "<proto><subform name=\"head\" w=\"3in\" h=\"0.3in\"><draw w=\"3in\" h=\"0.3in\"><value><text>HEADER</text></value></draw></subform>"
                + "<subform name=\"cont\" id=\"cont\" w=\"3in\" h=\"0.3in\"><draw w=\"3in\" h=\"0.3in\"><value><text>CONTINUED</text></value></draw></subform>"
                + "</proto></subform>", "<doc><list>" + rows(40) + "</list></doc>", XFAFlattener.ViewMode.ALL);
        assertEquals(7, pages.length, String.join("\n", pages));
        for (int i = 1; i <= 6; i++) {
            assertTrue(pages[i].contains("Page " + i + "/6"), pages[i]);
            assertEquals(i > 1 && i < 6, pages[i].contains("HEADER"), pages[i]);
            assertEquals(i < 5, pages[i].contains("CONTINUED"), pages[i]);
        }
        // 3in hold 12 rows of 0.25in; the trailer's 0.3in leaves room for 10
        assertTrue(pages[1].contains("Item 10") && !pages[1].contains("Item 11"), pages[1]);
        assertTrue(pages[5].contains("Item 40") && !pages[5].contains("The end"), pages[5]);
        assertTrue(pages[6].contains("The end"), pages[6]);
    }

    @Test
    void breaksToPageAreaWithOrientationAndDuplexBlankPage() throws Exception {
        String area = "<pageArea name=\"%s\" oddOrEven=\"%s\"><contentArea x=\"1in\" y=\"1in\" w=\"6in\" h=\"6in\"/>"
                + "<medium stock=\"letter\" orientation=\"%s\"/><draw x=\"1in\" y=\"0.2in\" w=\"6in\" h=\"0.3in\"><value><text>%s</text></value></draw></pageArea>";
        String body = "<subform name=\"doc\" layout=\"tb\"><pageSet relation=\"duplexPaginated\">"
                + String.format(area, "Front", "odd", "portrait", "FRONT") + String.format(area, "Back", "even", "portrait", "BACK")
                + String.format(area, "Chapter", "odd", "landscape", "CHAPTER") + "</pageSet>"
                + "<subform name=\"intro\" w=\"6in\" h=\"1in\"><draw w=\"6in\" h=\"0.3in\"><value><text>Intro</text></value></draw></subform>"
                + "<subform name=\"chap\" w=\"6in\" h=\"1in\"><breakBefore targetType=\"pageArea\" target=\"Chapter\" startNew=\"1\"/>"
                + "<draw w=\"6in\" h=\"0.3in\"><value><text>Chapter text</text></value></draw></subform></subform>";
        String[] pages = flatten(body, null, XFAFlattener.ViewMode.ALL);
        assertEquals(4, pages.length, String.join("\n", pages));
        assertTrue(pages[1].contains("FRONT") && pages[1].contains("Intro") && pages[1].contains("[612x792]"), pages[1]);
        assertTrue(pages[2].contains("BACK") && !pages[2].contains("Chapter text"), "blank back side: " + pages[2]);
        assertTrue(pages[3].contains("CHAPTER") && pages[3].contains("Chapter text") && pages[3].contains("[792x612]"), pages[3]);
        // an empty subform that starts a new page keeps it; the next subform's break starts another
        String startNew = "<breakBefore targetType=\"pageArea\" target=\"Front\" startNew=\"1\"/>";
        pages = flatten("<subform name=\"doc\" layout=\"tb\"><pageSet>" + String.format(area, "Front", "any", "portrait", "FRONT")
                + "</pageSet><draw w=\"6in\" h=\"0.3in\"><value><text>Intro</text></value></draw><subform name=\"empty\" layout=\"tb\" w=\"6in\">" + startNew
                + "</subform><subform name=\"last\" layout=\"tb\" w=\"6in\">" + startNew
                + "<draw w=\"6in\" h=\"0.3in\"><value><text>Last</text></value></draw></subform></subform>", null, XFAFlattener.ViewMode.ALL);
        assertEquals(4, pages.length, String.join("\n", pages));
        assertTrue(pages[3].contains("Last") && !pages[2].contains("Last"), pages[2]);
    }

    @Test
    void fillsContentAreasInOrderThenNextPageAreaAndKeepsIntact() throws Exception {
        String[] pages = flatten("<subform name=\"doc\" layout=\"tb\"><pageSet>"
                + "<pageArea name=\"First\"><occur max=\"1\"/><contentArea x=\"0.5in\" y=\"1in\" w=\"3in\" h=\"2in\"/>"
                + "<contentArea x=\"4.5in\" y=\"1in\" w=\"3in\" h=\"2in\"/><medium stock=\"letter\"/>"
                + "<draw x=\"1in\" y=\"0.2in\" w=\"6in\" h=\"0.3in\"><value><text>FIRST</text></value></draw></pageArea>"
                + "<pageArea name=\"Rest\"><contentArea x=\"1in\" y=\"1in\" w=\"6in\" h=\"2in\"/><medium stock=\"letter\"/>"
                + "<draw x=\"1in\" y=\"0.2in\" w=\"6in\" h=\"0.3in\"><value><text>REST</text></value></draw></pageArea></pageSet>"
                + "<subform name=\"list\" layout=\"tb\" w=\"3in\">" + ROW + "</subform>"
                + "<subform name=\"kept\" layout=\"tb\" w=\"3in\"><keep intact=\"contentArea\"/>"
                + "<draw w=\"3in\" h=\"0.5in\"><value><text>KeepA</text></value></draw>"
                + "<draw w=\"3in\" h=\"0.5in\"><value><text>KeepB</text></value></draw></subform></subform>",
                "<doc><list>" + rows(30) + "</list></doc>", XFAFlattener.ViewMode.ALL);
        assertEquals(5, pages.length, String.join("\n", pages));
        assertTrue(pages[1].contains("FIRST") && pages[1].contains("Item 16") && !pages[1].contains("Item 17"), "two columns on page 1: " + pages[1]);
        assertTrue(pages[2].contains("REST") && pages[2].contains("Item 17"), pages[2]);
        assertTrue(pages[3].contains("Item 30") && !pages[3].contains("KeepA"), pages[3]);
        assertTrue(pages[4].contains("KeepA") && pages[4].contains("KeepB"), pages[4]);
    }

    @Test
    void laysOutFlowPositionedTableGrowableAndPresence() throws Exception {
        String body = "<subform name=\"doc\" layout=\"tb\"><pageSet><pageArea><contentArea x=\"0.5in\" y=\"0.5in\" w=\"7in\" h=\"9in\"/>"
                + "<medium stock=\"letter\"/></pageArea></pageSet>"
                + "<subform name=\"flow\" layout=\"lr-tb\" w=\"100pt\"><draw name=\"a\" w=\"40pt\" h=\"10pt\"/>"
                + "<draw name=\"b\" w=\"40pt\" h=\"20pt\"/><draw name=\"c\" w=\"40pt\" h=\"10pt\"/></subform>"
                + "<subform name=\"rl\" layout=\"rl-tb\" w=\"100pt\"><draw name=\"d\" w=\"40pt\" h=\"10pt\"/></subform>"
                + "<subform name=\"pos\" w=\"100pt\" h=\"50pt\"><margin leftInset=\"5pt\" topInset=\"5pt\"/>"
                + "<draw name=\"e\" x=\"10pt\" y=\"10pt\" w=\"20pt\" h=\"10pt\" anchorType=\"middleCenter\"/></subform>"
                + "<subform name=\"grow\" layout=\"tb\" w=\"100pt\"><field name=\"g\" w=\"100pt\" minH=\"10pt\"><ui><textEdit multiLine=\"1\"/></ui>"
                + "<value><text>one two three four five six seven eight nine ten eleven twelve</text></value></field></subform>"
                + "<subform name=\"vis\" layout=\"tb\" w=\"100pt\">"
                + "<draw name=\"h\" w=\"10pt\" h=\"30pt\" presence=\"hidden\"><value><text>HIDDEN</text></value></draw>"
                + "<draw name=\"i\" w=\"10pt\" h=\"30pt\" presence=\"invisible\"><value><text>GHOST</text></value></draw>"
                + "<draw name=\"s\" w=\"90pt\" h=\"20pt\" relevant=\"-print\"><value><text>SCREEN</text></value></draw>"
                + "<draw name=\"j\" w=\"10pt\" h=\"10pt\"/></subform>"
                + "<subform name=\"tbl\" layout=\"table\" columnWidths=\"30pt 50pt\"><subform name=\"r\" layout=\"row\">"
                + "<draw name=\"k\" h=\"10pt\"/><draw name=\"l\" h=\"15pt\"/></subform></subform>"
                + "<field name=\"out\" w=\"500pt\" h=\"20pt\"><ui><textEdit/></ui><event activity=\"ready\" ref=\"$layout\">"
                + "<script contentType=\"application/x-javascript\">var L = xfa.layout; this.rawValue = [L.x(flow.b, \"pt\"), "
                + "L.y(flow.c, \"pt\"), L.x(rl.d, \"pt\"), L.x(pos.e, \"pt\"), L.y(pos.e, \"pt\"), L.h(grow.g, \"pt\") &gt; 20, "
                + "L.y(vis.j, \"pt\"), L.x(tbl.r.l, \"pt\"), L.w(tbl.r.l, \"pt\"), L.h(tbl.r.k, \"pt\")].map(function (v) "
                + "{ return typeof v == \"number\" ? Math.round(v) : v; }).join(\";\");</script></event></field></subform>";
        String printed = flatten(body, null, XFAFlattener.ViewMode.PRINT)[1];
        // lr-tb wraps c below the taller b; rl-tb starts at the right; the anchor centres e on x/y
        // inside the margins; a row's cells take the column widths and the row's height; the
        // hidden and the print-irrelevant draws take no space, the invisible one does.
        assertTrue(printed.contains("40;20;60;5;10;true;30;30;50;15"), printed);
        assertFalse(printed.contains("HIDDEN") || printed.contains("GHOST") || printed.contains("SCREEN"), printed);
        assertTrue(printed.contains("one two") && !printed.contains("one two three four five six seven eight"), printed);
        String all = flatten(body, null, XFAFlattener.ViewMode.ALL)[1];
        assertTrue(all.contains("SCREEN") && all.contains(";true;50;30;50;15"), all);
    }

    @Test
    void splitsGrowableTextAcrossPages() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            text.append("w").append(i).append(' ');
        }
        String[] pages = flatten("<subform name=\"doc\" layout=\"tb\"><pageSet><pageArea><contentArea x=\"1in\" y=\"1in\" w=\"3in\" h=\"2in\"/>"
                + "<medium stock=\"letter\"/></pageArea></pageSet><draw w=\"3in\" h=\"1in\"><value><text>TOP</text></value></draw>"
                + "<field name=\"body\" w=\"3in\" minH=\"0.2in\"><ui><textEdit multiLine=\"1\"/></ui></field>"
                + "<draw w=\"3in\" h=\"0.3in\"><value><text>AFTER</text></value></draw></subform>",
                "<doc><body>" + text + "</body></doc>", XFAFlattener.ViewMode.ALL);
        String all = String.join(" ", pages).replaceAll("(\\[\\d+x\\d+\\]|\\s)+", " ");
        assertTrue(pages.length > 3 && pages[1].contains("TOP") && pages[1].contains("w1 "), pages[1]);
        assertTrue(all.contains("w299 w300 AFTER"), "the rest follows on later pages: " + all);
        for (int i = 1; i < 300; i++) {
            assertTrue(all.contains(" w" + i + " w" + (i + 1) + " "), "w" + i + " is followed by w" + (i + 1));
        }
    }
}

/*
 * Tests the XFA scripting layer in two ways. The first test flattens a complete XDP with
 * JavaScript calculations and events, then checks the text extracted from the PDF. The other tests
 * run against a form tree that buildForm rebuilds before each test: an order subform whose items
 * subform holds three line instances with amount fields, a total field, a calc subform, and a data
 * tree whose order record has customer Jane. They exercise SOM resolution, script evaluation,
 * instance managers, error logging of failing events and the event recursion limit. captureLog
 * collects what these write to System.err.
 */
package com.itextpdf.tool.xml.xtra.xfa.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.tool.xml.xtra.xfa.TestLicense;
import com.itextpdf.tool.xml.xtra.xfa.XFAFlattener;
import com.itextpdf.tool.xml.xtra.xfa.config.AppConfig;
import com.itextpdf.tool.xml.xtra.xfa.config.HostConfig;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Scripts and the object model they run on.
 */
class ScriptTest {
    /**
     * Opening tag of a JavaScript script. The event helper marks a script as JavaScript only when
     * this contentType is present; a bare script tag is run as FormCalc, which the failing-script
     * test sees in the log.
     */
    private static final String JS = "<script contentType=\"application/x-javascript\">";

    private JsXfa xfa;
    private JsContainer order;
    private JsContainer items;
    private JsContainer total;
    JsContainer calc;
    private XFATemplateTag lineTemplate;
    /**
     * The amount fields of the three line instances, in instance order, with rawValues 10, 20 and
     * 30 from buildForm.
     */
    final JsContainer[] amounts = new JsContainer[3];

    @BeforeAll
    static void license() {
        // The licence is registered once for the whole class, because flattening needs it, and is
        // removed again after all tests.
        TestLicense.register();
    }

    @AfterAll
    static void unlicense() {
        TestLicense.unregister();
    }

    @Test
    void scriptsRunWhileFlattening() throws Exception {
        // There are four data rows, and the subform's initialize event removes instance 3, the
        // fourth (R4). The footer is calculated from page numbers. The broken field has a first
        // initialize script that throws, and a second one that must still run.
        String xdp = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">"
                + "<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">"
                + "<subform name=\"doc\" layout=\"tb\" locale=\"en_US\"><pageSet><pageArea name=\"P\" id=\"P\">"
                + "<contentArea x=\"0.5in\" y=\"0.5in\" w=\"7in\" h=\"9in\"/><medium stock=\"letter\" short=\"8.5in\" long=\"11in\"/>"
                + "<field name=\"footer\" x=\"0.5in\" y=\"10in\" w=\"7in\" h=\"0.3in\"><ui><textEdit/></ui><calculate>" + JS
                + "\"Page \" + xfa.layout.page(this) + \" of \" + xfa.layout.pageCount();</script></calculate></field>"
                + "</pageArea></pageSet>"
                + "<event activity=\"initialize\">" + JS + "_row.removeInstance(3);</script></event>"
                + "<subform name=\"row\" layout=\"tb\" w=\"7in\"><occur min=\"0\" max=\"-1\"/>"
                + "<field name=\"label\" w=\"7in\" h=\"0.3in\"><ui><textEdit/></ui></field></subform>"
                + "<field name=\"summary\" w=\"7in\" h=\"0.3in\"><ui><textEdit/></ui><calculate>" + JS
                + "\"Rows \" + doc._row.count + \" listed \" + xfa.resolveNodes(\"$form.doc.row[*]\").length"
                + " + \" first \" + $record.row.label.value + \" index \" + doc.instanceIndex;</script></calculate></field>"
                + "<field name=\"broken\" w=\"7in\" h=\"0.3in\"><ui><textEdit/></ui>"
                + "<event activity=\"initialize\">" + JS + "noSuchObject.call();</script></event>"
                + "<event activity=\"initialize\">" + JS + "this.rawValue = \"still \" + util.printx(\"?-?\", \"ok\");</script></event>"
                + "</field></subform></template>"
                + "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data><doc>"
                + "<row><label>R1</label></row><row><label>R2</label></row><row><label>R3</label></row><row><label>R4</label></row>"
                + "</doc></xfa:data></xfa:datasets></xdp:xdp>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Flattens in memory, then reads back the text of page 1 only, since everything fits on
        // one page.
        new XFAFlattener().flattenXDP(new ByteArrayInputStream(xdp.getBytes(StandardCharsets.UTF_8)), out);
        String text = new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1);
        // Rows and listed are both 3 after the removal, and $record.row gives the first row, R1.
        // In util.printx each ? takes one character of "ok", which gives "o-k".
        for (String s : new String[] { "Page 1 of 1", "Rows 3 listed 3 first R1 index 0", "still o-k", "R1", "R3" }) {
            assertTrue(text.contains(s), s + " in " + text);
        }
        assertFalse(text.contains("R4"), "removed instance is not drawn");
    }

    @BeforeEach
    void buildForm() {
        // The context has no inputs, but it gets fresh host and app configs before the JsXfa root
        // is built on it.
        FlattenerContext context = new FlattenerContext(null, null, null);
        context.setHostConfig(new HostConfig());
        context.setAppConfig(new AppConfig());
        xfa = new JsXfa(context);
        JsForm form = new JsForm(xfa);
        xfa.addChild(form);
        order = node(form, "subform", "order");
        items = node(order, "subform", "items");
        lineTemplate = tag("subform", "name", "line");
        lineTemplate.addChild(tag("occur", "min", "0", "max", "-1"));
        // The manager is both a child of items, so scripts find it by name as _line, and
        // registered under its template, so getInstanceManagerByTemplate finds it. The instance
        // manager test checks that both lookups give the same object.
        JsInstanceManager manager = new JsInstanceManager(lineTemplate, items, context);
        items.addChild(manager);
        items.addInstanceManagerForTemplate(lineTemplate, manager);
        for (int i = 0; i < 3; i++) {
            JsContainer line = new JsContainer(lineTemplate, items);
            items.addChild(line);
            // Instances are added by hand, so incCount keeps the manager's count in step. Scripts
            // later read this as items._line.count == 3.
            manager.incCount();
            amounts[i] = node(line, "field", "amount");
            // rawValue is stored as a number (10, 20, 30), so script additions sum numerically to
            // 60 rather than concatenating.
            amounts[i].put("rawValue", amounts[i], 10 * (i + 1));
        }
        total = node(order, "field", "total");
        // FormCalcTranslatorTest runs on calc; its field "name" hides calc's own name
        calc = node(order, "subform", "calc");
        // The calc fields cover a number, a numeric string, plain text and a null value.
        for (Object[] field : new Object[][] { { "qty", 3 }, { "price", "2.5" }, { "name", "abc" }, { "empty", null } }) {
            JsContainer node = node(calc, "field", (String) field[0]);
            node.put("rawValue", node, field[1]);
        }

        // Data tree data/order with customer "Jane" and x "rec"; each DataTag is wrapped in a
        // JsDataGroup mirroring its parent.
        DataTag data = new DataTag("data");
        DataTag record = new DataTag("order");
        DataTag customer = new DataTag("customer");
        customer.setValue("Jane");
        DataTag x = new DataTag("x");
        x.setValue("rec");
        data.addChild(record);
        record.addChild(customer);
        record.addChild(x);
        JsDataModel datasets = new JsDataModel("datasets", xfa);
        xfa.addChild(datasets);
        JsDataGroup dataNode = new JsDataGroup(data, datasets);
        datasets.addChild(dataNode);
        // The data node sits under datasets and directly under xfa, and is also exposed as $data.
        // The test resolves it through $data, $record and !data.
        xfa.addChild(dataNode);
        xfa.defineProperty("$data", dataNode);
        JsDataGroup recordNode = new JsDataGroup(record, dataNode);
        dataNode.addChild(recordNode);
        recordNode.addChild(new JsDataGroup(customer, recordNode));
        recordNode.addChild(new JsDataGroup(x, recordNode));
    }

    @Test
    void somRelativeFromRootsAndLists() {
        JsNode line0 = amounts[0].getParent();
        // A name is resolved against the node's own children first.
        assertSame(amounts[0], line0.resolveNode("amount"));
        // an unqualified first name is looked for from the ancestors
        assertSame(amounts[2], total.resolveNode("items.line[2].amount"));
        assertSame(amounts[1], total.resolveNode("$form..amount[1]"));
        // Index 3 is past the last of the three instances, so the result is null rather than an
        // exception.
        assertNull(total.resolveNode("items.line[3].amount"));
        // [*] selects every instance. A name with no index means [0], so the next line finds only
        // one node.
        assertEquals(3, xfa.resolveNodes("$form.order.items.line[*].amount").getLength());
        assertEquals(1, xfa.resolveNodes("$form.order.items.line.amount").getLength());
        // The canonical SOM gives every step an explicit [0]-based index, so it resolves back to
        // the same node from the xfa root.
        String som = amounts[2].getSomExpression();
        assertEquals("xfa.form[0].order[0].items[0].line[2].amount[0]", som);
        assertSame(amounts[2], xfa.resolveNode(som));
        assertEquals("Jane", ((JsNode) total.resolveNode("$data.order.customer")).getProperty("value"));
        // $record and !data.order reach the same node, so the current record is the order group.
        assertSame(total.resolveNode("$record.customer"), total.resolveNode("!data.order.customer"));
    }

    @Test
    void scriptsSeeTheNodeTreeAndListsStandForTheirFirstNode() {
        // The script iterates the node list with length and item(i) and sums 10+20+30 = 60.
        assertEquals(60.0, ((Number) total.evaluateScript("var s = 0; var l = this.resolveNodes('items.line[*].amount');"
                + " for (var i = 0; i < l.length; i++) s += l.item(i).rawValue; s")).doubleValue());
        // A name that matches several instances stands for the first of them in a dotted path, so
        // the result is line[0], which holds 10.
        assertEquals(10.0, ((Number) total.evaluateScript("items.line.amount.rawValue")).doubleValue());
        assertEquals("Jane", total.evaluateScript("$record.customer.value"));
        assertEquals("total field", total.evaluateScript("this.name + ' ' + this.className"));
        // A bracketed string with an index selects line[1], which holds 20.
        assertEquals(20.0, ((Number) total.evaluateScript("items[\"line[1]\"].amount.rawValue")).doubleValue());
        // An assignment through the list also goes to its first node, so amounts[0] becomes 5.
        total.evaluateScript("order.items.line.amount.rawValue = 5");
        assertEquals(5, ((Number) amounts[0].getProperty("rawValue")).intValue());
    }

    @Test
    void instanceManagerByNameAndTemplate() {
        // min is 0 and max is -1 from the occur tag; count 3 comes from incCount. The max > 1000
        // check passes, so the unbounded max is reported as a large number, not -1.
        assertEquals("0 3 true", total.evaluateScript("items._line.min + ' ' + items._line.count + ' '"
                + " + (items._line.max > 1000)"));
        assertSame(items.getProperty("_line"), items.getInstanceManagerByTemplate(lineTemplate));
        // Only items registered the manager, so lookup on its parent finds nothing.
        assertNull(order.getInstanceManagerByTemplate(lineTemplate));
    }

    @Test
    void failingScriptIsLoggedAndOthersRun() {
        XFATemplateTag field = tag("field", "name", "f");
        // Three initialize scripts run in order: a JavaScript runtime error, a FormCalc syntax
        // error (no contentType), and a working script. Neither error stops the next script, and
        // the log names the node's SOM expression and FormCalc.
        field.addChild(event("initialize", JS + "noSuchObject.call();</script>"));
        field.addChild(event("initialize", "<script>if then</script>"));
        field.addChild(event("initialize", JS + "this.rawValue = 'ran';</script>"));
        JsContainer node = add(total, field);
        String log = captureLog(() -> node.execEvent("initialize", null));
        assertEquals("ran", node.getProperty("rawValue"));
        assertTrue(log.contains(node.getSomExpression()), log);
        assertTrue(log.contains("FormCalc"), log);
    }

    @Test
    void recursiveEventsStopAtTheStackLimit() {
        XFATemplateTag field = tag("field", "name", "r");
        // Each click adds to hits and fires click again from inside the handler, so the recursion
        // is cut only by the depth limit.
        field.addChild(event("click", JS + "this.hits = (this.hits || 0) + 1; this.execEvent('click');</script>"));
        JsContainer node = add(total, field);
        String log = captureLog(() -> node.execEvent("click", null));
        // 101 runs, the outer call plus 100 nested ones, before the limit refuses further events
        // and logs "recursive".
        assertEquals(101, ((Number) node.getProperty("hits")).intValue());
        assertTrue(log.contains("recursive"), log);
        // the stack is balanced again: a second run stops after as many calls
        captureLog(() -> node.execEvent("click", null));
        // 202 = 2 × 101, so the depth count went back to zero after the first run.
        assertEquals(202, ((Number) node.getProperty("hits")).intValue());
    }

    /**
     * Attributes come as name/value pairs; an odd count fails with ArrayIndexOutOfBoundsException
     * on the last name.
     */
    private static XFATemplateTag tag(String name, String... attributes) {
        XFATemplateTag tag = new XFATemplateTag(name);
        for (int i = 0; i < attributes.length; i += 2) {
            tag.getAttributes().put(attributes[i], attributes[i + 1]);
        }
        return tag;
    }

    private static XFATemplateTag event(String activity, String script) {
        XFATemplateTag event = tag("event", "activity", activity);
        // The script string must look like <script ...>body</script>. The body runs from after the
        // first '>' to the last '<', so a '>' inside an attribute value would cut it wrongly.
        int start = script.indexOf('>') + 1;
        XFATemplateTag scriptTag = tag("script");
        if (script.contains("contentType")) {
            scriptTag.getAttributes().put("contentType", "application/x-javascript");
        }
        scriptTag.addContent(script.substring(start, script.lastIndexOf('<')));
        event.addChild(scriptTag);
        return event;
    }

    private static JsContainer node(JsNode parent, String tagName, String name) {
        return add(parent, tag(tagName, "name", name));
    }

    private static JsContainer add(JsNode parent, XFATemplateTag tag) {
        JsContainer node = new JsContainer(tag, parent);
        // Template children such as events are copied onto the node before it is attached, so
        // execEvent finds them.
        for (com.itextpdf.tool.xml.Tag child : tag.getChildren()) {
            node.addChild(child);
        }
        parent.addChild(node);
        return node;
    }

    /**
     * System.err is swapped for a buffer while the action runs and restored in finally, even if
     * the action throws. Autoflush keeps the output from sitting unflushed in the PrintStream.
     */
    private static String captureLog(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return buffer.toString();
    }
}

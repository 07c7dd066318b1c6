package com.itextpdf.tool.xml.xtra.xfa.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.tool.xml.xtra.xfa.TestLicense;
import com.itextpdf.tool.xml.xtra.xfa.XFAFlattener;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;

/**
 * Runs translated FormCalc on a subform of {@link ScriptTest}'s form, as the flattener runs a script.
 */
public class FormCalcTranslatorTest {

    private JsContainer node;

    @BeforeEach
    public void setUp() {
        ScriptTest form = new ScriptTest();
        form.buildForm();
        node = form.calc;
        Object[] amounts = { 1.5, "2", null };
        for (int i = 0; i < amounts.length; i++) {
            form.amounts[i].put("rawValue", form.amounts[i], amounts[i]);
        }
    }

    private Object run(String formCalc) {
        Object result = node.evaluateScript(FormCalcTranslator.translate(formCalc));
        return result instanceof Number ? (Object) ((Number) result).doubleValue() : Context.toString(result);
    }

    @Test
    public void formCalcCalculatesWhileFlattening() throws Exception {
        String field = "<field name=\"%s\" w=\"2in\" h=\"0.3in\"><ui><numericEdit/></ui>%s</field>";
        String xdp = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\">"
                + "<subform name=\"order\" layout=\"tb\" locale=\"en_US\"><pageSet><pageArea name=\"P\">"
                + "<contentArea x=\"0.5in\" y=\"0.5in\" w=\"7in\" h=\"9in\"/><medium stock=\"letter\" short=\"8.5in\" long=\"11in\"/>"
                + "</pageArea></pageSet><subform name=\"items\" layout=\"tb\"><subform name=\"line\" layout=\"lr-tb\" w=\"7in\">"
                + "<occur min=\"1\" max=\"-1\"/>" + String.format(field, "qty", "") + String.format(field, "price", "")
                + String.format(field, "amount", "<format><picture>num{zzzz9.99}</picture></format>"
                        + "<calculate><script>qty * price</script></calculate>")
                + "</subform></subform>" + String.format(field, "total", "<format><picture>num{$z,zz9.99}</picture></format>"
                        + "<calculate><script>Sum(items.line[*].amount)</script></calculate>")
                + "<field name=\"clock\" w=\"2in\" h=\"0.3in\"><ui><textEdit/></ui><calculate><script>Num2Time(3600000, \"HH:MM\")"
                + "</script></calculate></field>"
                + "</subform></template><xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>"
                + "<order><items><line><qty>3</qty><price>2.5</price></line><line><qty>1000</qty><price>1.001</price></line>"
                + "</items></order></xfa:data></xfa:datasets></xdp:xdp>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TestLicense.register();
        try {
            new XFAFlattener().flattenXDP(new ByteArrayInputStream(xdp.getBytes(StandardCharsets.UTF_8)), out);
        } finally {
            TestLicense.unregister();
        }
        String text = new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1);
        for (String s : new String[] { "7.50", "1001.00", "$1,008.50", "01:00" }) {
            assertTrue(text.contains(s), s + " in " + text);
        }
    }

    @Test
    public void operatorPrecedence() {
        assertEquals(9.0, run("1 + 2 * 3 - -4 / 2"));
        assertEquals(9.0, run("(1 + 2) * 3"));
        assertEquals(1.0, run("2 + 3 == 5"));
        // & binds tighter than |, not tighter than &
        assertEquals(1.0, run("1 > 2 & 3 > 4 | not 0"));
        assertEquals(0.0, run("not 0 and 0"));
        assertEquals(-3.0, run("-qty"));
    }

    @Test
    public void comparisonsOfStringsNumbersAndNull() {
        assertEquals(1.0, run("name == \"abc\""));
        assertEquals(1.0, run("empty == null"));
        assertEquals(1.0, run("empty <> 0"));
        assertEquals(1.0, run("qty ge \"3\" & \"b\" gt \"a\" & price lt 10"));
        assertEquals(1.0, run("empty <= null & not (empty < null)"));
    }

    @Test
    public void referenceAsValueAndAsTarget() {
        // arithmetic reads values numerically (the string '2.5' included), null counts as 0
        assertEquals(7.5, run("qty * price + empty"));
        assertEquals("REC", run("Upper($record.x)"));
        // $ is the node itself; assignment sets rawValue and gives the assigned value
        assertEquals(7.5, run("$ = qty * price"));
        assertEquals(7.5, node.getProperty("rawValue"));
        assertEquals(20.0, run("qty = 10\nqty * 2"));
        assertEquals(10.0, ((JsNode) node.resolveNode("qty")).getProperty("rawValue"));
        // a declared variable is no reference; an index may be computed
        assertEquals("2", run("var i = 1\nvar qty = i\nitems.line[qty].amount"));
        assertEquals(10.0, ((JsNode) node.resolveNode("qty")).getProperty("rawValue"));
    }

    @Test
    public void listsAreFlattenedBySumAndConcat() {
        assertEquals(3.5, run("Sum(items.line[*].amount)"));
        assertEquals(8.5, run("SUM(items.line[*].amount, 2, qty)"));
        assertEquals("1.52;a\"b", run("Concat(items.line[*].amount, \";\", \"a\"\"b\")"));
        assertThrows(IllegalArgumentException.class, () -> FormCalcTranslator.translate("x = items.line[*].amount"));
    }

    @Test
    public void roundConcatAndTime() {
        assertEquals(3.0E9, run("Round(2999999999.6, 0)"));
        assertEquals("1.23456", run("Concat(1.23456)"));
        long before = System.currentTimeMillis() % 86400000;
        double time = (Double) run("Time()");
        long after = System.currentTimeMillis() % 86400000;
        assertTrue(before <= time && time <= after, before + " <= " + time + " <= " + after);
    }

    @Test
    public void ifElseifElse() {
        String script = "var x = %s\nif (x > 10) then \"big\"\nelseif (x > 3) then \"mid\" ; a comment\n"
                + "else // another\n var y = \"small\" y endif";
        assertEquals("big", run(String.format(script, "11")));
        assertEquals("mid", run(String.format(script, "5")));
        assertEquals("small", run(String.format(script, "qty")));
        assertEquals("no", run("IF (0) THEN \"yes\" ELSE \"no\" ENDIF"));
    }

    @Test
    public void loops() {
        assertEquals(25.0, run("var t = 0\nfor i = 1 upto 10 step 2 do t = t + i endfor\nt"));
        assertEquals(321.0, run("var t = 0\nfor i = 3 downto 1 do t = t * 10 + i endfor"));
        assertEquals(5.0, run("var i = 0\nwhile (i < 5) do i = i + 1 endwhile"));
        assertEquals("1.5|2||x|3|", run("var t = \"\"\nforeach v in (items.line[*].amount, \"x\", qty) do\n"
                + " t = Concat(t, v, \"|\") endfor\nt"));
    }

    @Test
    public void unparseableScriptIsRejected() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> FormCalcTranslator.translate("if (qty > 1 then 2 endif"));
        assertEquals("FormCalc syntax error at line 1, column 13: expected ')' but found 'then'", e.getMessage());
        assertThrows(IllegalArgumentException.class, () -> FormCalcTranslator.translate("var t = 0\nwhile (t) do t"));
        assertThrows(IllegalArgumentException.class, () -> FormCalcTranslator.translate("1 +"));
        assertThrows(IllegalArgumentException.class, () -> FormCalcTranslator.translate("NoSuchFunction(1)"));
        assertThrows(IllegalArgumentException.class, () -> FormCalcTranslator.translate("3 = 4"));
    }
}

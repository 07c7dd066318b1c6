package com.itextpdf.tool.xml.xtra.xfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.tool.xml.xtra.xfa.checksum.XFAChecksumCalculator;
import com.itextpdf.tool.xml.xtra.xfa.checksum.XFANormalizer;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The form packet's saved state.
 */
public class FormStateTest {

    @BeforeAll
    static void license() {
        TestLicense.register();
    }

    static String normalized(String packet) throws Exception {
        return XFANormalizer.getNormalizedXml(new ByteArrayInputStream(packet.getBytes(StandardCharsets.UTF_8)));
    }

    static String formPacket(String checksum) {
        return "<form checksum=\"" + checksum + "\" xmlns=\"http://www.xfa.org/schema/xfa-form/2.8/\">"
                + "<subform name=\"root\"><field name=\"note\"><value><text>Saved</text></value></field>"
                + "</subform></form>";
    }

    static String flatten(String checksum, boolean skipCheck) throws Exception {
        byte[] pdf = ModelTest.xfaPdf(null, "template", OptionsTest.TEMPLATE, "datasets", OptionsTest.DATASETS,
                "form", formPacket(checksum));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XFAFlattener().setFlattenerProperties(new XFAFlattenerProperties().setSkipFormStateChecksumCheck(skipCheck))
                .flatten(new ByteArrayInputStream(pdf), out);
        return OptionsTest.text(new PdfReader(out.toByteArray()));
    }

    @Test
    public void savedStateAppliesWhenTheChecksumMatchesOrIsSkipped() throws Exception {
        String checksum = XFAChecksumCalculator.calculate(normalized(OptionsTest.TEMPLATE),
                normalized(OptionsTest.DATASETS));
        assertTrue(flatten(checksum, false).contains("Saved"));
        assertTrue(flatten("wrong", true).contains("Saved"));
        String text = flatten("wrong", false);
        assertTrue(text.contains("FromData") && !text.contains("Saved"), text);
    }

    @Test
    public void checksumIgnoresLayoutButNotContent() throws Exception {
        String a = normalized("<a y=\"2\" x=\"1\">\n  <b>t &amp; u</b>\n</a>");
        assertEquals("<a x=\"1\" y=\"2\"><b>t &amp; u</b></a>", a);
        assertEquals(a, normalized("<?xml version=\"1.0\"?><!-- c --><a x=\"1\" y=\"2\"><b>t &amp; u</b></a>"));
        assertNotEquals(XFAChecksumCalculator.calculate(a, "<d>1</d>"), XFAChecksumCalculator.calculate(a, "<d>2</d>"));
    }
}

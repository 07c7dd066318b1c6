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
 * X7: the form packet's saved state.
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

    /**
     * A one-page PDF whose AcroForm carries the packets as an /XFA array of names and streams.
     */
    static byte[] xfaPdf(String... namesAndPackets) {
        StringBuilder xfa = new StringBuilder("[");
        StringBuilder streams = new StringBuilder();
        for (int i = 0; i < namesAndPackets.length; i += 2) {
            int number = 6 + i / 2;
            byte[] data = namesAndPackets[i + 1].getBytes(StandardCharsets.UTF_8);
            xfa.append('(').append(namesAndPackets[i]).append(") ").append(number).append(" 0 R ");
            streams.append(number).append(" 0 obj\n<< /Length ").append(data.length).append(" >>\nstream\n")
                    .append(namesAndPackets[i + 1]).append("\nendstream\nendobj\n");
        }
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R /AcroForm 4 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
                "<< /Fields [] /XFA " + xfa + "] >>",
                "<< /Producer (test) >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder();
        write(out, "%PDF-1.7\n");
        int count = 6 + namesAndPackets.length / 2;
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        for (String stream : streams.toString().split("(?<=endobj\n)")) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, stream);
        }
        int start = out.size();
        write(out, "xref\n0 " + count + "\n0000000000 65535 f \n" + xref + "trailer\n<< /Size " + count
                + " /Root 1 0 R /Info 5 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    static String flatten(String checksum, boolean skipCheck) throws Exception {
        byte[] pdf = xfaPdf("template", OptionsTest.TEMPLATE, "datasets", OptionsTest.DATASETS,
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

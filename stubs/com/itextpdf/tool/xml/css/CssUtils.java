// Stand-in for the XML worker's CSS measurement helper (outside code): turns lengths into points with
// JDK number parsing.
package com.itextpdf.tool.xml.css;

public class CssUtils {

    private static final CssUtils INSTANCE = new CssUtils();

    public static CssUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Parses a length such as "10mm", "0.5in", "12pt", "1pc", "16px" or "2cm" into points; a value
     * without unit is taken in defaultMetric. Unparsable values give 0.
     */
    public float parsePxInCmMmPcToPt(String value, String defaultMetric) {
        if (value == null) {
            return 0f;
        }
        String v = value.trim();
        int end = 0;
        while (end < v.length() && ("+-.0123456789eE".indexOf(v.charAt(end)) >= 0)) {
            // an 'e' starts a unit ("em") unless a digit follows
            if ((v.charAt(end) == 'e' || v.charAt(end) == 'E')
                    && (end + 1 >= v.length() || !Character.isDigit(v.charAt(end + 1)) && v.charAt(end + 1) != '-')) {
                break;
            }
            end++;
        }
        float f;
        try {
            f = Float.parseFloat(v.substring(0, end));
        } catch (NumberFormatException e) {
            return 0f;
        }
        String unit = v.substring(end).trim().toLowerCase();
        if (unit.length() == 0) {
            unit = defaultMetric != null ? defaultMetric : "pt";
        }
        switch (unit) {
            case "in":
                return f * 72f;
            case "cm":
                return f * 72f / 2.54f;
            case "mm":
                return f * 72f / 25.4f;
            case "pc":
                return f * 12f;
            case "px":
                return f * 0.75f;
            case "mp":
                return f / 1000f;
            default:
                return f;
        }
    }
}

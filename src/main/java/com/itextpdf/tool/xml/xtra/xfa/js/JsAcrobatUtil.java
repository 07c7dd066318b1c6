package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;

/**
 * <tt>util</tt>: date formatting and parsing with Acrobat date formats (yyyy, mmmm, mmm, mm, m,
 * dddd, ddd, dd, d, HH, H, hh, h, MM, M, ss, s, tt) and string formatting with printx masks.
 */
public class JsAcrobatUtil extends JsNode {
    private static final String[] NUMBERED_FORMATS = { "'D:'yyyyMMddHHmmss", "yyyy.MM.dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss" };

    public JsAcrobatUtil(FlattenerContext flattenerContext) {
        super("util");
        this.flattenerContext = flattenerContext;
        defineFunctionProperties(new String[] { "printd", "printx", "scand" }, JsAcrobatUtil.class, PERMANENT);
    }

    /**
     * @param format an Acrobat date format, or 0, 1 or 2 for the numbered formats
     * @param date a script date
     * @return the formatted date
     */
    public String printd(Object format, Object date) {
        long time = (long) ScriptRuntime.toNumber(date);
        return toDateFormat(format).format(new Date(time));
    }

    /**
     * @return a script date, or null when the text does not match the format
     */
    public Object scand(Object format, String text) {
        try {
            Date date = toDateFormat(format).parse(text);
            return Context.getCurrentContext().newObject(getTopLevelScope(this), "Date",
                    new Object[] { Double.valueOf(date.getTime()) });
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Formats a string with a mask: ? any character, X a letter or digit, A a letter, 9 a digit,
     * * the rest, \ the next mask character as is, &gt; upper case, &lt; lower case, = case kept.
     * Source characters that do not fit a mask character are skipped.
     */
    public String printx(String format, String source) {
        StringBuilder result = new StringBuilder();
        int s = 0;
        int caseMode = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '\\' && i + 1 < format.length()) {
                result.append(format.charAt(++i));
            } else if (c == '>' || c == '<' || c == '=') {
                caseMode = c == '>' ? 1 : c == '<' ? -1 : 0;
            } else if (c == '*') {
                for (; s < source.length(); s++) {
                    result.append(applyCase(source.charAt(s), caseMode));
                }
            } else if (c == '?' || c == 'X' || c == 'A' || c == '9') {
                while (s < source.length() && !fits(c, source.charAt(s))) {
                    s++;
                }
                if (s < source.length()) {
                    result.append(applyCase(source.charAt(s++), caseMode));
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static boolean fits(char mask, char c) {
        return mask == '?' || mask == 'X' && Character.isLetterOrDigit(c) || mask == 'A' && Character.isLetter(c)
                || mask == '9' && Character.isDigit(c);
    }

    private static char applyCase(char c, int caseMode) {
        return caseMode > 0 ? Character.toUpperCase(c) : caseMode < 0 ? Character.toLowerCase(c) : c;
    }

    /**
     * Turns an Acrobat date format into a SimpleDateFormat: in Acrobat m is the month and M the
     * minute, d the day, dddd the weekday, tt the AM/PM mark.
     */
    static SimpleDateFormat toDateFormat(Object format) {
        if (format instanceof Number) {
            int index = ((Number) format).intValue();
            return new SimpleDateFormat(NUMBERED_FORMATS[Math.max(0, Math.min(2, index))], Locale.US);
        }
        String f = Context.toString(format);
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < f.length();) {
            char c = f.charAt(i);
            int n = 1;
            while (i + n < f.length() && f.charAt(i + n) == c) {
                n++;
            }
            String run = f.substring(i, i + n);
            switch (c) {
            case 'm':
                pattern.append(n >= 4 ? "MMMM" : n == 3 ? "MMM" : n == 2 ? "MM" : "M");
                break;
            case 'M':
                pattern.append(n >= 2 ? "mm" : "m");
                break;
            case 'd':
                pattern.append(n >= 4 ? "EEEE" : n == 3 ? "EEE" : n == 2 ? "dd" : "d");
                break;
            case 't':
                pattern.append("a");
                break;
            case 'y': case 'H': case 'h': case 's':
                pattern.append(run);
                break;
            default:
                if (Character.isLetter(c)) {
                    pattern.append('\'').append(run).append('\'');
                } else {
                    pattern.append(run.replace("'", "''"));
                }
            }
            i += n;
        }
        return new SimpleDateFormat(pattern.toString(), Locale.US);
    }
}

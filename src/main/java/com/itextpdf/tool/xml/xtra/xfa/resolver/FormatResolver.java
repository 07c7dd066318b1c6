/*
 * Formats canonical data for display and parses displayed text back into canonical data. format
 * and parse split a picture into alternatives and read each one's category, subcategory, locale
 * and body. An empty body is filled from the locale's patterns, and the body is tokenized with the
 * category's symbol set and handed to the date, time, number or text routine. An alternative that
 * throws or yields null is skipped, and the next one is tried. The public Date methods accept
 * either a bare body or a full clause. The flattener context supplies the LocaleResolver.
 */
package com.itextpdf.tool.xml.xtra.xfa.resolver;

import com.itextpdf.tool.xml.xtra.xfa.XFALocale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies XFA picture clauses: date{}, time{}, num{} and text{}, with an optional subcategory
 * (date.short{}, num.currency{}, ...), an optional locale (num(de_DE){...}) and alternatives
 * separated by '|'. format turns canonical data (2026-12-01, 13:05:00, -1234.5) into display
 * text; parse turns text written after a picture back into canonical data. In num pictures ','
 * and '.' stand for the locale's grouping and radix symbols and '$' for its currency symbol.
 * Dates are handled in the default time zone, times in GMT.
 */
public class FormatResolver {

    /**
     * The groups are category, optional subcategory after a dot, optional locale in parentheses,
     * and the body up to the last closing brace; DOTALL lets a body span lines. For example,
     * "num.currency(de_DE){}" yields num, currency, de_DE and an empty body.
     */
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*([a-zA-Z]+)(?:\\.([a-zA-Z]+))?(?:\\(([^)]*)\\))?\\{(.*)\\}\\s*", Pattern.DOTALL);
    /**
     * The dashes are optional, so "20261201" and "2026-12-01" both match. A missing month or day
     * defaults to January or the 1st, and any "T..." time part is matched but ignored.
     */
    private static final Pattern CANONICAL_DATE = Pattern.compile("(\\d{4})-?(\\d{2})?-?(\\d{2})?(T.*)?");
    /**
     * The hour is required and minutes and seconds are optional. Only the first three fraction
     * digits are captured, and the others are swallowed by \d*. A zone suffix is matched but never
     * applied.
     */
    private static final Pattern CANONICAL_TIME =
            Pattern.compile("(\\d{2}):?(\\d{2})?:?(\\d{2})?(?:[.,](\\d{1,3})\\d*)?(Z|[+-].*)?");
    /**
     * Letters outside a category's set are literals, which is why 'M' means month in dates but
     * minute in times.
     */
    private static final String DATE_SYMBOLS = "DJMEeYGwW";
    private static final String TIME_SYMBOLS = "hHkKMSFAZz";
    private static final String NUM_SYMBOLS = "9zZ8,.vV$%sS()";
    private static final String TEXT_SYMBOLS = "9AXO0";
    /**
     * Two-digit years below this value go to the 2000s, the rest to the 1900s: "29" becomes 2029
     * and "30" becomes 1930.
     */
    private static final int CENTURY_SPLIT = 30;

    /**
     * This may be null, in which case resolveLocale falls back to a fresh LocaleResolver on every
     * call.
     */
    private final FlattenerContext context;

    public FormatResolver(FlattenerContext context) {
        this.context = context;
    }

    /**
     * @param value canonical data
     * @param picture picture clause, e.g. "num{$z,zz9.99}" or "date{D MMMM YYYY}"
     * @param localeName XFA locale name; null for the default locale
     * @return the value formatted with the first alternative that fits it, else the value itself
     */
    public String format(String value, String picture, String localeName) {
        // A null or empty value, or a blank picture, comes back unchanged.
        if (value == null || value.isEmpty() || picture == null || picture.trim().isEmpty()) {
            return value;
        }
        for (String alternative : splitAlternatives(picture)) {
            String[] clause = parseClause(alternative);
            // A locale written in the clause overrides the caller's locale name.
            XFALocale locale = resolveLocale(clause[2] != null ? clause[2] : localeName);
            String body = resolveBody(clause, locale);
            // A bad canonical value (ParseException), a non-numeric num value
            // (NumberFormatException) or an invalid calendar date (IllegalArgumentException) all
            // end up in the catch below and move on to the next alternative.
            try {
                String result = null;
                if ("date".equals(clause[0])) {
                    result = formatDate(canonicalDate(value), body, locale);
                } else if ("time".equals(clause[0])) {
                    result = formatTime(canonicalTime(value), body, locale);
                } else if ("num".equals(clause[0])) {
                    result = formatNumber(new BigDecimal(value.trim()), body, locale);
                } else if ("text".equals(clause[0])) {
                    // applyText returns null when the value does not fill the picture exactly,
                    // which also falls through to the next alternative. An unknown category leaves
                    // result null in the same way.
                    result = body.isEmpty() ? value : applyText(value, body, false);
                }
                if (result != null) {
                    return result;
                }
            } catch (ParseException | RuntimeException e) {
                // the value does not fit this alternative
            }
        }
        // If no alternative fits, the data is shown as it is instead of failing.
        return value;
    }

    /**
     * @param text text written after the picture
     * @param picture picture clause
     * @param localeName XFA locale name; null for the default locale
     * @return canonical data from the first alternative that matches, or null when none does
     */
    public String parse(String text, String picture, String localeName) {
        // Null text stays null, and a blank picture leaves the text as written.
        if (text == null || picture == null || picture.trim().isEmpty()) {
            return text;
        }
        for (String alternative : splitAlternatives(picture)) {
            String[] clause = parseClause(alternative);
            XFALocale locale = resolveLocale(clause[2] != null ? clause[2] : localeName);
            String body = resolveBody(clause, locale);
            try {
                if ("date".equals(clause[0])) {
                    Calendar c = parseCalendar(text, body, locale, false);
                    // Calendar months are zero-based, hence the +1, so a parsed 1 December gives
                    // "2026-12-01".
                    return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                            c.get(Calendar.DAY_OF_MONTH));
                } else if ("time".equals(clause[0])) {
                    Calendar c = parseCalendar(text, body, locale, true);
                    // The fields come from a GMT calendar, matching parseCalendar; milliseconds
                    // are dropped from the canonical time.
                    return String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                            c.get(Calendar.SECOND));
                } else if ("num".equals(clause[0])) {
                    // A null result means the text did not fit this picture, so the loop tries the
                    // next alternative instead of returning.
                    BigDecimal number = parseNumber(text, body, locale);
                    if (number != null) {
                        // toPlainString keeps the scale as entered, so "1.50" stays "1.50" rather
                        // than "1.5".
                        return number.toPlainString();
                    }
                } else if ("text".equals(clause[0])) {
                    String result = body.isEmpty() ? text : applyText(text, body, true);
                    if (result != null) {
                        return result;
                    }
                }
            } catch (ParseException | RuntimeException e) {
                // the text does not match this alternative
            }
        }
        // Unlike format, which falls back to the input, parse signals a mismatch with null.
        return null;
    }

    /**
     * The Date is read in the default time zone, the same zone that parseDate builds its calendar
     * in.
     */
    public String formatDate(Date date, String pattern, XFALocale locale) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return formatDate(c, datePattern(pattern, locale, false), locale);
    }

    public Date parseDate(String text, String pattern, XFALocale locale) throws ParseException {
        return parseCalendar(text, datePattern(pattern, locale, false), locale, false).getTime();
    }

    /**
     * Times are laid out in GMT so that a Date from parseTime gives back the same hour and minute.
     */
    public String formatTime(Date date, String pattern, XFALocale locale) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(date);
        return formatTime(c, datePattern(pattern, locale, true), locale);
    }

    public Date parseTime(String text, String pattern, XFALocale locale) throws ParseException {
        return parseCalendar(text, datePattern(pattern, locale, true), locale, true).getTime();
    }

    /**
     * A pattern without '{' is used directly as a body. Otherwise only the first alternative
     * counts, and a text or num category is turned into date or time so that an empty body takes
     * the locale's date or time pattern.
     */
    private String datePattern(String pattern, XFALocale locale, boolean time) {
        if (pattern.indexOf('{') < 0) {
            return pattern;
        }
        String[] clause = parseClause(splitAlternatives(pattern).get(0));
        if (clause[0].equals("text") || clause[0].equals("num")) {
            clause[0] = time ? "time" : "date";
        }
        return resolveBody(clause, locale);
    }

    private XFALocale resolveLocale(String name) {
        LocaleResolver resolver = context != null ? context.getLocaleResolver() : null;
        return (resolver != null ? resolver : new LocaleResolver()).getLocale(name);
    }

    /**
     * Splits at '|' outside quotes and braces.
     */
    private static List<String> splitAlternatives(String picture) {
        // A quote toggles quoting, so a doubled quote inside quoted text toggles twice and leaves
        // the state unchanged. For example, "date{YYYY}|date{YY}" gives two alternatives but
        // "text{'a|b'}" gives one. The result always has at least one element, and an unbalanced
        // brace stops all later splitting.
        List<String> result = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < picture.length(); i++) {
            char c = picture.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}') {
                depth--;
            } else if (!quoted && depth == 0 && c == '|') {
                result.add(picture.substring(start, i));
                start = i + 1;
            }
        }
        result.add(picture.substring(start));
        return result;
    }

    /**
     * @return category, subcategory, locale name and body; the category of a bare body is guessed
     * from its symbols
     */
    private static String[] parseClause(String picture) {
        Matcher m = CLAUSE.matcher(picture);
        if (m.matches()) {
            return new String[] {m.group(1), m.group(2), m.group(3), m.group(4)};
        }
        // Without braces the category is guessed, in the order shown: "z,zz9.99" is num,
        // "YYYY-MM-DD" is date and "hh:MM" is time. A body holding both 'D' and 'h' counts as a
        // date.
        String body = picture.trim();
        String category = "text";
        if (body.matches("[9zZ8,.vV$%sS()E +-]*") && body.matches(".*[9zZ8].*")) {
            category = "num";
        } else if (body.matches(".*[YD].*")) {
            category = "date";
        } else if (body.matches(".*[hHkK].*")) {
            category = "time";
        }
        return new String[] {category, null, null, body};
    }

    /**
     * An empty body takes the locale's pattern for the subcategory.
     */
    private static String resolveBody(String[] clause, XFALocale locale) {
        // A written body always wins; only an empty one is looked up in the locale.
        String body = clause[3];
        String sub = clause[1];
        if (!body.isEmpty()) {
            return body;
        }
        if ("date".equals(clause[0])) {
            // A missing subcategory or "medium" maps to the locale's "med" key.
            body = locale.getDatePattern().get(sub == null || "medium".equals(sub) ? "med" : sub);
        } else if ("time".equals(clause[0])) {
            body = locale.getTimePattern().get(sub == null || "medium".equals(sub) ? "med" : sub);
        } else if ("num".equals(clause[0])) {
            // "integer" is a fixed picture of thirteen digit places with grouping; a missing
            // subcategory or "decimal" maps to "numeric".
            body = "integer".equals(sub) ? "z,zzz,zzz,zzz,zz9"
                    : locale.getNumberPattern().get(sub == null || "decimal".equals(sub) ? "numeric" : sub);
        }
        if (body == null) {
            return "";
        }
        // A locale pattern may itself hold alternatives, and only the first is kept: "a|b" becomes
        // "a".
        int bar = splitAlternatives(body).get(0).length();
        return body.substring(0, bar);
    }

    /**
     * Symbol 0 marks a literal, and then only literal is set; otherwise count is the run length of
     * the symbol.
     */
    private static final class Token {
        final char symbol;
        final int count;
        final String literal;

        Token(char symbol, int count, String literal) {
            this.symbol = symbol;
            this.count = count;
            this.literal = literal;
        }
    }

    /**
     * Splits a picture body into runs of one symbol and literals; quoted text is literal and ''
     * is a quote. With single set, each symbol makes a token of its own.
     */
    private static List<Token> tokenize(String body, String symbols, boolean single) {
        // For example, "DD-MMM" with date symbols gives D×2, a literal "-" and M×3. In single
        // mode, "99" gives two 9 tokens of count 1, which lets the number and text routines count
        // places one by one.
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;
        while (i < body.length()) {
            char c = body.charAt(i);
            if (c == '\'') {
                StringBuilder literal = new StringBuilder();
                int j = i + 1;
                while (j < body.length()) {
                    if (body.charAt(j) == '\'') {
                        if (j + 1 < body.length() && body.charAt(j + 1) == '\'') {
                            literal.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    literal.append(body.charAt(j++));
                }
                // An empty quoted pair '' stands for a literal quote. An unterminated quote takes
                // the rest of the body as its literal.
                tokens.add(new Token((char) 0, 0, j == i + 1 ? "'" : literal.toString()));
                i = j + 1;
            } else if (symbols.indexOf(c) >= 0) {
                int j = i + 1;
                while (!single && j < body.length() && body.charAt(j) == c) {
                    j++;
                }
                tokens.add(new Token(c, j - i, null));
                i = j;
            } else {
                // Each unrecognized character becomes its own one-character literal.
                tokens.add(new Token((char) 0, 0, String.valueOf(c)));
                i++;
            }
        }
        return tokens;
    }

    private static Calendar canonicalDate(String value) throws ParseException {
        Matcher m = CANONICAL_DATE.matcher(value.trim());
        if (!m.matches()) {
            throw new ParseException(value, 0);
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        // Together with the getTime call below, strict mode makes an impossible date such as
        // 2026-02-30 throw IllegalArgumentException; format catches it as a RuntimeException.
        c.setLenient(false);
        c.set(Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)) - 1,
                m.group(3) == null ? 1 : Integer.parseInt(m.group(3)));
        c.getTime();
        return c;
    }

    private static Calendar canonicalTime(String value) throws ParseException {
        String v = value.trim();
        // Everything up to and including the first 'T' is dropped, so a full date-time like
        // "2026-12-01T13:05" yields 13:05.
        Matcher m = CANONICAL_TIME.matcher(v.indexOf('T') >= 0 ? v.substring(v.indexOf('T') + 1) : v);
        if (!m.matches()) {
            throw new ParseException(value, 0);
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.setLenient(false);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
        c.set(Calendar.MINUTE, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
        c.set(Calendar.SECOND, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
        // The fraction is right-padded to three digits: ".5" becomes 500 ms, and ".05" becomes
        // "050", that is, 50 ms.
        c.set(Calendar.MILLISECOND, m.group(4) == null ? 0 : Integer.parseInt((m.group(4) + "00").substring(0, 3)));
        c.getTime();
        return c;
    }

    /**
     * Pads with leading zeros but never truncates: pad(2026, 2) stays "2026".
     */
    private static String pad(int value, int width) {
        String s = String.valueOf(value);
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }

    private static String formatDate(Calendar c, String body, XFALocale locale) {
        StringBuilder out = new StringBuilder();
        for (Token t : tokenize(body, DATE_SYMBOLS, false)) {
            int n = t.count;
            switch (t.symbol) {
                // A single D is unpadded and DD or longer pads to two digits; J likewise pads to
                // three.
                case 'D': out.append(pad(c.get(Calendar.DAY_OF_MONTH), n == 1 ? 1 : 2)); break;
                case 'J': out.append(pad(c.get(Calendar.DAY_OF_YEAR), n == 1 ? 1 : 3)); break;
                case 'M':
                    // M and MM are numeric; MMM uses the abbreviated month names, and four or more
                    // letters use the full names.
                    out.append(n <= 2 ? pad(c.get(Calendar.MONTH) + 1, n)
                            : locale.getMonthNames(n == 3)[c.get(Calendar.MONTH)]);
                    break;
                case 'E':
                    int day = c.get(Calendar.DAY_OF_WEEK);
                    // A single E prints Calendar's day number with Sunday = 1; EEE uses the
                    // abbreviated names and other lengths use the full names.
                    out.append(n == 1 ? String.valueOf(day) : locale.getDayNames(n == 3)[day - 1]);
                    break;
                // This remaps Calendar's Sunday = 1 scale to Monday = 1 through Sunday = 7: Sunday
                // gives (1+5)%7+1 = 7 and Monday gives (2+5)%7+1 = 1.
                case 'e': out.append((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1); break;
                // YY keeps the last two digits; other lengths pad to the count, and since pad
                // never truncates, Y and YYYY both print 2026.
                case 'Y': out.append(n == 2 ? pad(c.get(Calendar.YEAR) % 100, 2) : pad(c.get(Calendar.YEAR), n)); break;
                case 'G': out.append(locale.getEraNames()[c.get(Calendar.ERA)]); break;
                case 'w': out.append(c.get(Calendar.WEEK_OF_MONTH)); break;
                case 'W': out.append(pad(c.get(Calendar.WEEK_OF_YEAR), n)); break;
                default: out.append(t.literal);
            }
        }
        return out.toString();
    }

    private static String formatTime(Calendar c, String body, XFALocale locale) {
        StringBuilder out = new StringBuilder();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        for (Token t : tokenize(body, TIME_SYMBOLS, false)) {
            int width = t.count == 1 ? 1 : 2;
            switch (t.symbol) {
                // h runs 1–12 (0 becomes 12), k runs 0–11, H runs 0–23 and K runs 1–24 (midnight
                // becomes 24). A single letter is unpadded, and any longer run pads to two digits.
                case 'h': out.append(pad(hour % 12 == 0 ? 12 : hour % 12, width)); break;
                case 'k': out.append(pad(hour % 12, width)); break;
                case 'H': out.append(pad(hour, width)); break;
                case 'K': out.append(pad(hour == 0 ? 24 : hour, width)); break;
                case 'M': out.append(pad(c.get(Calendar.MINUTE), width)); break;
                case 'S': out.append(pad(c.get(Calendar.SECOND), width)); break;
                case 'F': out.append(pad(c.get(Calendar.MILLISECOND), 3)); break;
                // Meridiem names are indexed 0 before noon and 1 from noon on.
                case 'A': out.append(locale.getMeridiemNames()[hour < 12 ? 0 : 1]); break;
                // Because the calendar is always GMT, the zone is written as a constant.
                case 'Z': case 'z': out.append(t.symbol == 'Z' ? "Z" : "GMT"); break;
                default: out.append(t.literal);
            }
        }
        return out.toString();
    }

    /**
     * Reads a date (or a time, in GMT) written after the picture body. The whole text must match.
     */
    private static Calendar parseCalendar(String text, String body, XFALocale locale, boolean time)
            throws ParseException {
        // Fields missing from the picture default to 1 January 1900 at midnight. pm stays -1 until
        // a meridiem name is read.
        int year = 1900, month = 0, day = 1, dayOfYear = -1, hour = 0, minute = 0, second = 0, ms = 0, pm = -1;
        int pos = 0;
        for (Token t : tokenize(body, time ? TIME_SYMBOLS : DATE_SYMBOLS, false)) {
            if (t.symbol == 0) {
                // Literals must match at the current position, ignoring case.
                if (!text.regionMatches(true, pos, t.literal, 0, t.literal.length())) {
                    throw new ParseException(text, pos);
                }
                pos += t.literal.length();
                continue;
            }
            String[] names = null;
            // Month names are used only for dates, since in time pictures 'M' is the minute. Day
            // and era names are matched and skipped but not stored.
            if (t.symbol == 'M' && t.count > 2 && !time) {
                names = locale.getMonthNames(t.count == 3);
            } else if (t.symbol == 'E' && t.count > 1) {
                names = locale.getDayNames(t.count == 3);
            } else if (t.symbol == 'A') {
                names = locale.getMeridiemNames();
            } else if (t.symbol == 'G') {
                names = locale.getEraNames();
            }
            if (names != null) {
                int found = -1;
                for (int i = 0; i < names.length; i++) {
                    if (text.regionMatches(true, pos, names[i], 0, names[i].length())
                            && (found < 0 || names[i].length() > names[found].length())) {
                        found = i;
                    }
                }
                if (found < 0) {
                    throw new ParseException(text, pos);
                }
                pos += names[found].length();
                if (t.symbol == 'M') {
                    month = found;
                } else if (t.symbol == 'A') {
                    pm = found;
                }
                continue;
            }
            if (t.symbol == 'Z' || t.symbol == 'z') {
                // A zone is skipped if one is present at this position but is not applied; its
                // absence is tolerated.
                Matcher m = Pattern.compile("Z|[+-]\\d\\d(:?\\d\\d)?|[A-Za-z]+").matcher(text);
                if (m.find(pos) && m.start() == pos) {
                    pos = m.end();
                }
                continue;
            }
            // A run of two or more letters requires exactly that many digits. A single letter
            // reads one or two digits, or up to three for J and four for Y, so "D/M/YYYY" reads
            // "5/12/2026".
            int max = t.count > 1 ? t.count : (t.symbol == 'J' ? 3 : t.symbol == 'Y' ? 4 : 2);
            int end = pos;
            while (end < text.length() && end - pos < max && Character.isDigit(text.charAt(end))) {
                end++;
            }
            if (end == pos || (t.count > 1 && end - pos < t.count)) {
                throw new ParseException(text, pos);
            }
            int v = Integer.parseInt(text.substring(pos, end));
            pos = end;
            switch (t.symbol) {
                case 'D': day = v; break;
                case 'J': dayOfYear = v; break;
                case 'M': if (time) { minute = v; } else { month = v - 1; } break;
                case 'Y': year = t.count == 2 ? v + (v < CENTURY_SPLIT ? 2000 : 1900) : v; break;
                // h and k are reduced mod 12 and K mod 24. So 12 AM gives 0, and 12 PM gives 0
                // plus the 12 added below.
                case 'h': case 'k': hour = v % 12; break;
                case 'H': hour = v; break;
                case 'K': hour = v % 24; break;
                case 'S': second = v; break;
                case 'F': ms = v; break;
                default: break;
            }
        }
        // Unread trailing text fails the whole parse.
        if (pos != text.length()) {
            throw new ParseException(text, pos);
        }
        if (pm == 1 && hour < 12) {
            hour += 12;
        }
        // Strict mode turns an impossible date such as 31 April into IllegalArgumentException at
        // getTime, which is rethrown as ParseException. Times are anchored on 1 January 1970 GMT.
        Calendar c = time ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : Calendar.getInstance();
        c.clear();
        c.setLenient(false);
        if (time) {
            c.set(1970, 0, 1, hour, minute, second);
            c.set(Calendar.MILLISECOND, ms);
        } else if (dayOfYear > 0) {
            c.set(Calendar.YEAR, year);
            c.set(Calendar.DAY_OF_YEAR, dayOfYear);
        } else {
            c.set(year, month, day);
        }
        try {
            c.getTime();
        } catch (IllegalArgumentException e) {
            throw new ParseException(text, 0);
        }
        return c;
    }

    /**
     * @return the formatted number, or null when its integer part has more digits than the picture
     */
    private static String formatNumber(BigDecimal value, String body, XFALocale locale) {
        // A first pass counts the digit places on each side of the radix symbol and notes whether
        // the picture places a sign itself.
        List<Token> tokens = tokenize(body, NUM_SYMBOLS, true);
        int intDigits = 0;
        int fracDigits = 0;
        boolean fraction = false;
        boolean signed = false;
        for (Token t : tokens) {
            if (".vV".indexOf(t.symbol) >= 0) {
                fraction = true;
            } else if ("9zZ8".indexOf(t.symbol) >= 0) {
                if (fraction) {
                    fracDigits++;
                } else {
                    intDigits++;
                }
            } else if ("sS()".indexOf(t.symbol) >= 0) {
                signed = true;
            }
        }
        boolean negative = value.signum() < 0;
        // The value is rounded half-up to the picture's fraction places, so 1234.567 with
        // "z,zz9.99" becomes 1234.57.
        String plain = value.abs().setScale(fracDigits, RoundingMode.HALF_UP).toPlainString();
        int dot = plain.indexOf('.');
        String intPart = dot < 0 ? plain : plain.substring(0, dot);
        String fracPart = dot < 0 ? "" : plain.substring(dot + 1);
        // A zero integer part counts as no digits, so 0.5 with "zz9.99" fills only the 9 with '0'
        // and gives "0" + radix + "50".
        if ("0".equals(intPart)) {
            intPart = "";
        }
        // Too many integer digits, such as 12345 in "zz9", yield null so that format tries the
        // next alternative.
        if (intPart.length() > intDigits) {
            return null;
        }
        // zero digits at the end of the fraction that a 'z' or '8' leaves out
        int keptFrac = fracDigits;
        // This walks backwards over the last fracDigits digit places, dropping a zero under z or 8
        // only while all later places were dropped too. For example, 1.50 with "9.zz" keeps one
        // digit and prints 1.5.
        int f = fracDigits;
        for (int i = tokens.size() - 1; i >= 0 && f > 0; i--) {
            char s = tokens.get(i).symbol;
            if ("9zZ8".indexOf(s) >= 0) {
                if ((s == 'z' || s == '8') && fracPart.charAt(f - 1) == '0' && keptFrac == f) {
                    keptFrac--;
                }
                f--;
            }
        }
        StringBuilder out = new StringBuilder();
        int intIndex = 0;
        int fracIndex = 0;
        boolean started = false;
        fraction = false;
        for (Token t : tokens) {
            char s = t.symbol;
            if (s == 0) {
                out.append(t.literal);
            } else if ("9zZ8".indexOf(s) >= 0 && !fraction) {
                // Integer digits are right-aligned to the places. For example, 5 with "z,zz9"
                // skips the three empty z's, and the comma prints nothing until a digit has been
                // written.
                int fromRight = intDigits - intIndex++;
                if (fromRight <= intPart.length()) {
                    out.append(intPart.charAt(intPart.length() - fromRight));
                    started = true;
                } else if (s == '9') {
                    out.append('0');
                    started = true;
                } else if (s == 'Z') {
                    out.append(' ');
                }
            } else if ("9zZ8".indexOf(s) >= 0) {
                if (fracIndex < keptFrac) {
                    out.append(fracPart.charAt(fracIndex));
                }
                fracIndex++;
            } else if (s == ',') {
                if (started) {
                    out.append(locale.getGroupingSymbol());
                }
            } else if (s == '.' || s == 'V' || s == 'v') {
                fraction = true;
                // 'v' is an implied radix: it switches to fraction places but writes no symbol.
                if (s != 'v') {
                    out.append(locale.getDecimalSymbol());
                }
            } else if (s == '$') {
                out.append(locale.getCurrencySymbol());
            } else if (s == '%') {
                out.append(locale.getPercentSymbol());
            } else if (s == 's' || s == 'S') {
                // s shows the minus symbol or nothing; S shows the minus symbol or '+'.
                out.append(negative ? locale.getMinusSymbol() : s == 'S' ? "+" : "");
            } else {
                // '(' and ')' print themselves for negatives and a space otherwise, keeping the
                // width stable.
                out.append(negative ? String.valueOf(s) : " ");
            }
        }
        // A picture with no sign symbol still shows negatives by prefixing the locale's minus
        // symbol.
        return negative && !signed ? locale.getMinusSymbol() + out : out.toString();
    }

    /**
     * @return the number, or null when the text holds other characters than the picture's
     * symbols and literals or more digits than it has places for
     */
    private static BigDecimal parseNumber(String text, String body, XFALocale locale) {
        List<Token> tokens = tokenize(body, NUM_SYMBOLS, true);
        int intDigits = 0;
        int fracDigits = 0;
        boolean fraction = false;
        boolean implied = false;
        String t = text.trim();
        for (Token token : tokens) {
            char s = token.symbol;
            if (s == 0) {
                // Literals other than blanks and sign characters are removed wherever they occur
                // in the text. '-' and '+' are kept so they can still act as signs.
                if (!token.literal.trim().isEmpty() && !"-+".contains(token.literal)) {
                    t = t.replace(token.literal, "");
                }
            } else if (s == '.' || s == 'v' || s == 'V') {
                fraction = true;
                implied = s == 'v';
            } else if ("9zZ8".indexOf(s) >= 0) {
                if (fraction) {
                    fracDigits++;
                } else {
                    intDigits++;
                }
            }
        }
        boolean negative = false;
        // Enclosing parentheses mean negative.
        if (t.startsWith("(") && t.endsWith(")")) {
            negative = true;
            t = t.substring(1, t.length() - 1);
        }
        // Grouping is removed before the decimal symbol is mapped. For example, with '.' grouping
        // and ',' radix, "1.234,5" becomes "1234,5" and then "1234.5".
        for (String symbol : new String[] {locale.getCurrencySymbol(), locale.getPercentSymbol(),
                locale.getGroupingSymbol()}) {
            if (symbol != null && !symbol.isEmpty()) {
                t = t.replace(symbol, "");
            }
        }
        t = t.replaceAll("[\\s\\u00a0\\u202f]", "");
        if (t.startsWith(locale.getMinusSymbol()) || t.startsWith("-")) {
            negative = true;
            t = t.substring(1);
        } else if (t.startsWith("+")) {
            t = t.substring(1);
        }
        t = t.replace(locale.getDecimalSymbol(), ".");
        // Only digits with an optional single point remain valid; ".5" and "5." pass, while
        // leftover letters or a second sign give null.
        if (!t.matches("\\d+(\\.\\d*)?|\\.\\d+")) {
            return null;
        }
        BigDecimal number = new BigDecimal(t);
        // With an implied radix and no written point, the last digits are the fraction: "12345"
        // with "999v99" becomes 123.45.
        if (implied && t.indexOf('.') < 0) {
            number = number.movePointLeft(fracDigits);
        }
        // The integer part may use at least one place, so "0" fits a picture with none. Trailing
        // fraction zeros do not count against the places, so "1.230" fits "9.99".
        if (number.toBigInteger().toString().length() > Math.max(intDigits, 1)
                || number.stripTrailingZeros().scale() > fracDigits) {
            return null;
        }
        return negative ? number.negate() : number;
    }

    /**
     * O, 0 and any other symbol take a letter or a digit.
     */
    private static boolean fits(char symbol, char c) {
        switch (symbol) {
            case '9': return Character.isDigit(c);
            case 'A': return Character.isLetter(c);
            case 'X': return true;
            default: return Character.isLetterOrDigit(c);
        }
    }

    /**
     * Formatting puts the value's characters into the picture's places and adds its literals;
     * parsing (parse set) takes them out of the places and requires the literals.
     * @return the result, or null when the value does not fit the picture
     */
    private static String applyText(String value, String body, boolean parse) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (Token t : tokenize(body, TEXT_SYMBOLS, true)) {
            if (t.symbol == 0 && !parse) {
                out.append(t.literal);
            } else if (t.symbol == 0) {
                if (!value.startsWith(t.literal, i)) {
                    return null;
                }
                i += t.literal.length();
            } else if (i < value.length() && fits(t.symbol, value.charAt(i))) {
                out.append(value.charAt(i++));
            } else {
                return null;
            }
        }
        // Characters left over after the last place mean the value is longer than the picture, so
        // it does not fit.
        return i == value.length() ? out.toString() : null;
    }
}

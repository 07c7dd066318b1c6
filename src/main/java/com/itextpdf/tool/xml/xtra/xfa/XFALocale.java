package com.itextpdf.tool.xml.xtra.xfa;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One XFA locale: date and time patterns by length ("short", "med", "long", "full"), number
 * patterns ("numeric", "currency", "percent"), number symbols ("decimal", "grouping",
 * "percent", "minus"), currency symbols ("symbol") and calendar names. A new locale starts
 * with the JDK's data for its name; a localeSet overrides entries.
 */
public class XFALocale {

    private static final String[] LENGTHS = {"short", "med", "long", "full"};
    private static final int[] STYLES = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};

    private final String name;
    private final Map<String, String> datePatterns = new HashMap<String, String>();
    private final Map<String, String> timePatterns = new HashMap<String, String>();
    private final Map<String, String> numberPatterns = new HashMap<String, String>();
    private final Map<String, String> numberSymbols = new HashMap<String, String>();
    private final Map<String, String> currencySymbols = new HashMap<String, String>();
    private String[] monthNames;
    private String[] monthAbbrs;
    // Sunday first
    private String[] dayNames;
    private String[] dayAbbrs;
    private String[] meridiemNames;
    private String[] eraNames;

    /**
     * @param name XFA locale name such as "en_US"
     */
    public XFALocale(String name) {
        this(name, toJavaLocale(name));
    }

    public XFALocale(String name, Locale locale) {
        this.name = name;
        for (int i = 0; i < LENGTHS.length; i++) {
            datePatterns.put(LENGTHS[i], toXfaPattern(DateFormat.getDateInstance(STYLES[i], locale)));
            timePatterns.put(LENGTHS[i], toXfaPattern(DateFormat.getTimeInstance(STYLES[i], locale)));
        }
        numberPatterns.put("numeric", "z,zzz,zzz,zzz,zz9.zzz");
        numberPatterns.put("currency", "$z,zzz,zzz,zz9.99");
        numberPatterns.put("percent", "z,zzz,zzz,zz9%");
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        numberSymbols.put("decimal", String.valueOf(symbols.getDecimalSeparator()));
        numberSymbols.put("grouping", String.valueOf(symbols.getGroupingSeparator()));
        numberSymbols.put("percent", String.valueOf(symbols.getPercent()));
        numberSymbols.put("minus", String.valueOf(symbols.getMinusSign()));
        currencySymbols.put("symbol", symbols.getCurrencySymbol());
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(locale);
        monthNames = Arrays.copyOf(dfs.getMonths(), 12);
        monthAbbrs = Arrays.copyOf(dfs.getShortMonths(), 12);
        dayNames = Arrays.copyOfRange(dfs.getWeekdays(), 1, 8);
        dayAbbrs = Arrays.copyOfRange(dfs.getShortWeekdays(), 1, 8);
        meridiemNames = dfs.getAmPmStrings();
        eraNames = dfs.getEras();
    }

    /**
     * "de_DE" gives Locale("de", "DE"); null, "" and "ambient" give the JVM default.
     */
    public static Locale toJavaLocale(String name) {
        if (name == null || name.isEmpty() || "ambient".equals(name)) {
            return Locale.getDefault();
        }
        String[] parts = name.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /**
     * Turns a JDK date format's pattern into XFA picture symbols, e.g. "MMM d, y" into
     * "MMM D, YYYY" and "h:mm:ss a" into "h:MM:SS A".
     */
    static String toXfaPattern(DateFormat format) {
        String p = ((SimpleDateFormat) format).toPattern();
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < p.length()) {
            char c = p.charAt(i);
            int j = i;
            if (c == '\'') {
                j = p.indexOf('\'', i + 1);
                j = j < 0 ? p.length() : j + 1;
                out.append(p, i, j);
                i = j;
                continue;
            }
            while (j < p.length() && p.charAt(j) == c) {
                j++;
            }
            int n = j - i;
            switch (c) {
                case 'y': case 'u': out.append(n == 2 ? "YY" : "YYYY"); break;
                case 'M': case 'L': out.append(n == 1 ? "M" : n == 2 ? "MM" : n == 3 ? "MMM" : "MMMM"); break;
                case 'd': out.append(n == 1 ? "D" : "DD"); break;
                case 'D': out.append(n < 3 ? "J" : "JJJ"); break;
                case 'E': out.append(n <= 3 ? "EEE" : "EEEE"); break;
                case 'a': out.append('A'); break;
                case 'h': case 'H': out.append(n == 1 ? String.valueOf(c) : c + "" + c); break;
                // the JDK's k is 1-24 and K is 0-11; XFA has them the other way round
                case 'k': out.append(n == 1 ? "K" : "KK"); break;
                case 'K': out.append(n == 1 ? "k" : "kk"); break;
                case 'm': out.append(n == 1 ? "M" : "MM"); break;
                case 's': out.append(n == 1 ? "S" : "SS"); break;
                case 'S': out.append("FFF"); break;
                case 'z': case 'Z': case 'X': case 'v': case 'O': out.append('Z'); break;
                case 'G': out.append('G'); break;
                default:
                    if (Character.isLetter(c)) {
                        break;
                    }
                    out.append(p, i, j);
            }
            i = j;
        }
        return out.toString().trim();
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getDatePattern() {
        return datePatterns;
    }

    public Map<String, String> getTimePattern() {
        return timePatterns;
    }

    public Map<String, String> getNumberPattern() {
        return numberPatterns;
    }

    public Map<String, String> getNumberSymbols() {
        return numberSymbols;
    }

    public Map<String, String> getCurrencySymbols() {
        return currencySymbols;
    }

    public String getDecimalSymbol() {
        return numberSymbols.get("decimal");
    }

    public String getGroupingSymbol() {
        return numberSymbols.get("grouping");
    }

    public String getMinusSymbol() {
        return numberSymbols.get("minus");
    }

    public String getPercentSymbol() {
        return numberSymbols.get("percent");
    }

    public String getCurrencySymbol() {
        return currencySymbols.get("symbol");
    }

    /**
     * @param abbr true for abbreviated names
     * @return twelve month names, January first
     */
    public String[] getMonthNames(boolean abbr) {
        return abbr ? monthAbbrs : monthNames;
    }

    public void setMonthNames(String[] names, boolean abbr) {
        if (abbr) {
            monthAbbrs = names;
        } else {
            monthNames = names;
        }
    }

    /**
     * @param abbr true for abbreviated names
     * @return seven day names, Sunday first
     */
    public String[] getDayNames(boolean abbr) {
        return abbr ? dayAbbrs : dayNames;
    }

    public void setDayNames(String[] names, boolean abbr) {
        if (abbr) {
            dayAbbrs = names;
        } else {
            dayNames = names;
        }
    }

    /**
     * @return the names for before and after noon
     */
    public String[] getMeridiemNames() {
        return meridiemNames;
    }

    public void setMeridiemNames(String[] names) {
        meridiemNames = names;
    }

    /**
     * @return the names of the eras before and after year 1
     */
    public String[] getEraNames() {
        return eraNames;
    }

    public void setEraNames(String[] names) {
        eraNames = names;
    }
}

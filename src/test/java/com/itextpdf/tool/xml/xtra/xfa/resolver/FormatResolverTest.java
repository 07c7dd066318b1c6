/*
 * Tests picture-clause handling in FormatResolver. format turns canonical values into display text
 * using the symbols of the given locale or of a locale named in the picture, and leaves the value
 * unchanged when no alternative fits. parse goes the other way, giving canonical data, or null
 * when the text does not match. The last test goes through parseDate and formatDate with a
 * LocaleResolver whose locale set overrides a JDK pattern.
 */
package com.itextpdf.tool.xml.xtra.xfa.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.itextpdf.tool.xml.xtra.xfa.XFALocale;

import org.junit.jupiter.api.Test;

public class FormatResolverTest {

    /**
     * Built with a null argument; every test passes locales by name or as XFALocale.
     */
    private final FormatResolver resolver = new FormatResolver(null);

    @Test
    public void numbersUseTheLocaleSymbols() {
        assertEquals("$4,808.05", resolver.format("4808.05", "num{$z,zz9.99}", "en_US"));
        assertEquals("1.234.567,50", resolver.format("1234567.5", "num{z,zzz,zz9.99}", "de_DE"));
        // A locale named in the picture wins over the locale argument, so de_DE symbols are used.
        assertEquals("1.234,50", resolver.format("1234.5", "num(de_DE){z,zz9.99}", "en_US"));
        assertEquals("0.00", resolver.format("0", "num{zzzz9.99}", null));
        assertEquals("-3.50", resolver.format("-3.5", "num{z9.99}", null));
        // z digits in the fraction drop trailing zeros: 1.50 gives 1.5.
        assertEquals("1.5", resolver.format("1.50", "num{z9.zz}", null));
        // too many digits for the first alternative, and for any: the raw value stays
        assertEquals("12,345", resolver.format("12345", "num{z9}|num{zz,zz9}", null));
        // Five digits do not fit z9.99 and there is no other alternative, so "12345" comes back as
        // given.
        assertEquals("12345", resolver.format("12345", "num{z9.99}", null));
    }

    @Test
    public void datesTimesAndText() {
        assertEquals("1 December 2026", resolver.format("2026-12-01", "date{D MMMM YYYY}", "en_US"));
        // The compact form 20261005 is accepted as input, as well as 2026-10-05.
        assertEquals("05.10.2026", resolver.format("20261005", "date{DD.MM.YYYY}", null));
        assertEquals("5. Oktober 2026", resolver.format("2026-10-05", "date{D. MMMM YYYY}", "de_DE"));
        assertEquals("Monday, October 5, 2026", resolver.format("2026-10-05", "date.full{}", "en_US"));
        assertEquals("1:05:09 PM", resolver.format("13:05:09", "time{h:MM:SS A}", null));
        assertEquals("123-45-6789", resolver.format("123456789", "text{999-99-9999}", null));
        // "12a" is not a date, so it is returned unformatted.
        assertEquals("12a", resolver.format("12a", "date{YYYY}", null));
    }

    @Test
    public void parseGivesCanonicalDataOrNull() {
        assertEquals("1234567.50", resolver.parse("1.234.567,50", "num{z,zzz,zz9.99}", "de_DE"));
        // The parentheses in the picture mark a negative number, so ($4,808.05) parses to
        // -4808.05.
        assertEquals("-4808.05", resolver.parse("($4,808.05)", "num{($z,zz9.99)}", "en_US"));
        assertEquals("2026-10-05", resolver.parse("05.10.2026", "date{DD.MM.YYYY}", null));
        // The month name is matched regardless of case.
        assertEquals("2026-12-01", resolver.parse("1 december 2026", "date{D MMMM YYYY}", null));
        assertEquals("13:05:09", resolver.parse("1:05:09 PM", "time{h:MM:SS A}", null));
        assertEquals("123456789", resolver.parse("123-45-6789", "text{999-99-9999}", null));
        // Null for an impossible date (day 32, month 13), too many fraction digits for .99, and a
        // trailing non-digit.
        assertNull(resolver.parse("32.13.2026", "date{DD.MM.YYYY}", null));
        assertNull(resolver.parse("3.14159", "num{z9.99}", null));
        assertNull(resolver.parse("12x", "num{z9}", null));
    }

    @Test
    public void localeSetEntriesOverrideTheJdk() throws Exception {
        LocaleResolver locales = new LocaleResolver();
        XFALocale custom = new XFALocale("en_US");
        // An empty date{} picture uses the locale's med pattern, here replaced with YYYY/MM/DD.
        // getLocale(null) reaches this en_US entry through the default locale, US.
        custom.getDatePattern().put("med", "YYYY/MM/DD");
        locales.addLocale(custom);
        locales.setDefaultLocale(java.util.Locale.US);
        assertEquals("2026/10/05", resolver.formatDate(resolver.parseDate("05.10.2026", "DD.MM.YYYY",
                locales.getLocale("en_US")), "date{}", locales.getLocale(null)));
    }
}

package com.itextpdf.tool.xml.xtra.xfa.resolver;

import com.itextpdf.tool.xml.CustomContext;
import com.itextpdf.tool.xml.xtra.xfa.XFALocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gives the XFA locale for a locale name: the form's localeSet entry when there is one, else one
 * built from the JDK's locale data. Without a name the default locale is used.
 */
public class LocaleResolver implements CustomContext {

    private final Map<String, XFALocale> locales = new HashMap<String, XFALocale>();
    private Locale defaultLocale = Locale.US;

    public void setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    /**
     * Adds a locale read from the form's localeSet under its name.
     */
    public void addLocale(XFALocale locale) {
        locales.put(locale.getName(), locale);
    }

    /**
     * @param name XFA locale name, e.g. "de_DE"; null, "" and "ambient" mean the default locale
     * @return the locale, never null
     */
    public XFALocale getLocale(String name) {
        if (name == null || name.isEmpty() || "ambient".equals(name)) {
            name = defaultLocale.toString();
        }
        XFALocale locale = locales.get(name);
        if (locale == null) {
            locale = new XFALocale(name, name.equals(defaultLocale.toString()) ? defaultLocale
                    : XFALocale.toJavaLocale(name));
            locales.put(name, locale);
        }
        return locale;
    }
}

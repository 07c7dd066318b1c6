/*
 * Turns the localeSet packet's tags into XFALocale objects, which are added to the LocaleResolver
 * that init puts into the worker context. open starts a locale on a named locale tag and empties
 * the name list on a tag ending in "Names"; content gathers text; close files that text by tag
 * name. Single month, day, meridiem and era names pile up in document order, and the enclosing
 * list tag hands them to the locale as one array. Patterns and symbols go into the locale's maps
 * under their name attribute.
 */
package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.WorkerContext;
import com.itextpdf.tool.xml.pipeline.AbstractPipeline;
import com.itextpdf.tool.xml.xtra.xfa.XFALocale;
import com.itextpdf.tool.xml.xtra.xfa.resolver.LocaleResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the localeSet packet into a LocaleResolver: each locale starts from the JDK's data for its
 * name, and the names, patterns and symbols the packet gives replace those.
 */
public class LocalePipeline extends AbstractPipeline {

    private final Locale defaultLocale;
    private LocaleResolver resolver;
    /**
     * The locale being read; null outside a named locale tag, and then close ignores every tag.
     */
    private XFALocale locale;
    private final List<String> names = new ArrayList<String>();
    private final StringBuilder text = new StringBuilder();

    public LocalePipeline(AbstractPipeline next, Locale defaultLocale) {
        super(next);
        this.defaultLocale = defaultLocale;
    }

    @Override
    public void init(WorkerContext context) {
        resolver = new LocaleResolver();
        resolver.setDefaultLocale(defaultLocale);
        context.put(getContextKey(), resolver);
    }

    @Override
    public void open(WorkerContext context, Tag t) {
        // Each open empties the buffer, so on close it holds only the text since the last tag
        // opened, i.e. the innermost element's own text.
        text.setLength(0);
        if ("locale".equals(t.getName()) && t.getAttributes().get("name") != null) {
            locale = new XFALocale(t.getAttributes().get("name"));
        } else if (t.getName().endsWith("Names")) {
            // A new list starts, so names from an earlier monthNames or dayNames list don't leak
            // into this one.
            names.clear();
        }
    }

    @Override
    public void content(WorkerContext context, Tag t, String content) {
        text.append(content);
    }

    @Override
    public void close(WorkerContext context, Tag t) {
        String name = t.getName();
        String value = text.toString();
        text.setLength(0);
        if (locale == null) {
            return;
        }
        String key = t.getAttributes().get("name");
        // abbr="1" marks the abbreviated list, e.g. short month names, which the locale keeps
        // apart from the full ones.
        boolean abbr = "1".equals(t.getAttributes().get("abbr"));
        // The snapshot is taken before the branch, so the list tag's close sees every name its
        // children added.
        String[] list = names.toArray(new String[0]);
        if ("locale".equals(name)) {
            // The locale is registered only when its own tag closes, after all its patterns and
            // symbols are set.
            resolver.addLocale(locale);
            locale = null;
        } else if ("month".equals(name) || "day".equals(name) || "meridiem".equals(name) || "era".equals(name)) {
            names.add(value);
        } else if ("monthNames".equals(name)) {
            locale.setMonthNames(list, abbr);
        } else if ("dayNames".equals(name)) {
            locale.setDayNames(list, abbr);
        } else if ("meridiemNames".equals(name)) {
            locale.setMeridiemNames(list);
        } else if ("eraNames".equals(name)) {
            locale.setEraNames(list);
        } else if (key != null) {
            if ("datePattern".equals(name)) {
                locale.getDatePattern().put(key, value);
            } else if ("timePattern".equals(name)) {
                locale.getTimePattern().put(key, value);
            } else if ("numberPattern".equals(name)) {
                locale.getNumberPattern().put(key, value);
            } else if ("numberSymbol".equals(name)) {
                locale.getNumberSymbols().put(key, value);
            } else if ("currencySymbol".equals(name)) {
                locale.getCurrencySymbols().put(key, value);
            }
        }
    }
}

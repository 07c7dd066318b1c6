// Stand-in for the outside commons library: fills numbered placeholders; plain JDK regex.
package com.itextpdf.commons.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Message formatting helper.
 */
public final class MessageFormatUtil {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

    private MessageFormatUtil() {
    }

    /**
     * Replaces each {n} with the string value of the n-th argument. Placeholders without an
     * argument are kept as they are.
     */
    public static String format(String pattern, Object... arguments) {
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String value = arguments != null && index < arguments.length
                    ? String.valueOf(arguments[index]) : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}

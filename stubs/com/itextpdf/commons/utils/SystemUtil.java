// Stand-in for the outside commons library: system clock, handed on to java.lang.System.
package com.itextpdf.commons.utils;

/**
 * System helper.
 */
public final class SystemUtil {
    private SystemUtil() {
    }

    public static long getRelativeTimeMillis() {
        return System.currentTimeMillis();
    }
}

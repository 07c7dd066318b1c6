// Stand-in for the outside commons library: date helpers, handed on to java.util.Date.
package com.itextpdf.commons.utils;

import java.util.Date;

/**
 * Date and time helper.
 */
public final class DateTimeUtil {
    private DateTimeUtil() {
    }

    /**
     * Returns the milliseconds since the epoch of the date.
     */
    public static long getRelativeTime(Date date) {
        return date.getTime();
    }

    public static Date getCurrentTimeDate() {
        return new Date();
    }
}

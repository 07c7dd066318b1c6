package com.itextpdf.licensing.base.util;

import com.itextpdf.commons.utils.MessageFormatUtil;
import com.itextpdf.licensing.base.licensefile.ReportingType;

/**
 * Class for helper methods related to the license file processing.
 */
public final class LicenseFileUtil {

    private static final long MILLISECONDS_IN_MINUTE = 1000L * 60L;
    private static final long MILLISECONDS_IN_HOUR = MILLISECONDS_IN_MINUTE * 60L;
    private static final long MILLISECONDS_IN_DAY = MILLISECONDS_IN_HOUR * 24L;

    private LicenseFileUtil() {
    }

    /**
     * Parses grace period string representation into milliseconds.
     *
     * @param gracePeriod the string representation.
     * @return the milliseconds equal to the grace period string representation.
     */
    public static long parseGracePeriodStrToMilliseconds(String gracePeriod) {
        // Expects "<days>d<hours>h<minutes>m" in that order. For example, "2d3h15m" gives
        // 2*86,400,000 + 3*3,600,000 + 15*60,000 = 184,500,000 ms. Null input, a missing or
        // misordered marker, or a non-integer part all end in the catch as
        // IllegalArgumentException.
        try {
            String days = gracePeriod.substring(0, gracePeriod.indexOf('d'));
            String hours =
                    gracePeriod.substring(gracePeriod.indexOf('d') + 1, gracePeriod.indexOf('h'));
            String minutes =
                    gracePeriod.substring(gracePeriod.indexOf('h') + 1, gracePeriod.indexOf('m'));

            int daysAmount = Integer.parseInt(days);
            int hoursAmount = Integer.parseInt(hours);
            int minutesAmount = Integer.parseInt(minutes);

            // Each int is multiplied by a long constant, so the sum is computed as a long and
            // large day counts do not overflow int. Negative parts parse and lower the result.
            return daysAmount * MILLISECONDS_IN_DAY
                    + hoursAmount * MILLISECONDS_IN_HOUR
                    + minutesAmount * MILLISECONDS_IN_MINUTE;
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    MessageFormatUtil.format(
                            "Unable to parse grace period \"{0}\".",
                            gracePeriod));
        }
    }

    /**
     * Parses string into ReportingType enum value.
     *
     * @param toParse the string representation.
     * @return the ReportingType enum value.
     */
    public static ReportingType parseStringToReportingType(String toParse) {
        // The comparison is case-sensitive. Null or any other text throws
        // IllegalArgumentException.
        if ("local".equals(toParse)) {
            return ReportingType.local;
        } else if ("remote".equals(toParse)) {
            return ReportingType.remote;
        } else {
            throw new IllegalArgumentException("Invalid reporting type.");
        }
    }
}

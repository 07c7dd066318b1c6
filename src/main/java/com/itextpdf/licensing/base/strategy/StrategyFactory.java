package com.itextpdf.licensing.base.strategy;

import com.itextpdf.commons.utils.DateTimeUtil;
import com.itextpdf.commons.utils.MessageFormatUtil;
import com.itextpdf.licensing.base.licensefile.Limit;
import com.itextpdf.licensing.base.licensefile.LimitType;
import com.itextpdf.licensing.base.licensefile.OnExpirationStrategy;
import com.itextpdf.licensing.base.licensefile.UnavailabilityStrategy;
import com.itextpdf.licensing.base.util.LicenseFileUtil;

import java.util.Date;

/**
 * Factory for creating strategies.
 */
public final class StrategyFactory {

    /**
     * Passed as the second argument to every FailStrategy built for server unavailability. The
     * expiration and exceeded-limit fail strategies use the one-argument constructor instead.
     */
    private static final int DEFAULT_FAIL_STRATEGY_ERROR_LIMIT = 5;

    private StrategyFactory(){}

    /**
     * Creates the strategy of handling exceeding of limit.
     *
     * @param limit the limit to be exceeded.
     *
     * @param productName the name of the product limit is created for.
     * @param eventType the name of the event the limit set on.
     * @return the concrete strategy implementation.
     */
    public static IStrategy createLimitExceededStrategy(Limit limit, String productName, String eventType) {
        // Only volume limits with event sending and limit checking both enabled get a strategy. A
        // null flag counts as enabled because only an explicit FALSE matches. Callers must handle
        // the null result.
        if (limit == null || Boolean.FALSE.equals(limit.getSendEvents())
                || Boolean.FALSE.equals(limit.getCheckLimits()) || !LimitType.volume.equals(limit.getLimitType())) {
            return null;
        }
        String exceptionMsg = MessageFormatUtil.format("Limit \"{0}\" for product \"{1}\" has been exceeded.",
                eventType,
                productName);

        // A null exceeded strategy makes this enum switch throw NullPointerException instead of
        // reaching the default branch.
        switch (limit.getExceededStrategy()) {
            case log:
                return new LogStrategy(
                        MessageFormatUtil.format("A \"{0}\" limit for product \"{1}\" has exceed.", eventType,
                                productName));
            case fail:
                return new FailStrategy(exceptionMsg);
            case agpl:
                return new AgplStrategy(exceptionMsg,
                        MessageFormatUtil.format(
                                "A \"{0}\" limit for \"{1}\" product has exceed. Product \"{0}\" has been switched to"
                                        +
                                " AGPL version.",
                                eventType, productName), productName);
            default:
                throw new IllegalArgumentException("Invalid reporting exceeded strategy.");
        }
    }

    /**
     * Creates the strategy of handling expired license.
     *
     * @param productName    the name of product.
     * @param strategy       the name of the strategy.
     * @param expirationDate the expiration date of the license.
     * @param gracePeriod    the grace period after expiration date.
     * @return the concrete strategy implementation.
     */
    public static IStrategy createLicenseFileExpirationStrategy(String productName,
                                                                OnExpirationStrategy strategy,
                                                                Date expirationDate,
                                                                String gracePeriod) {
        String exceptionMsg =
                MessageFormatUtil.format("A license file which corresponds to \"{0}\" product has expired.",
                        productName);
        String logMsg = MessageFormatUtil.format("A license file which corresponds to \"{0}\" product has expired.",
                productName);
        String switchedMsg =
                MessageFormatUtil.format(
                        "A license file which corresponds to \"{0}\" product has expired. Product \"{0}\" has been " +
                                "switched to AGPL version.",
                        productName);

        // A null strategy makes this enum switch throw NullPointerException instead of reaching
        // the default branch.
        switch (strategy) {
            case agpl:
                return new AgplStrategy(exceptionMsg, switchedMsg, productName);
            case log:
                return new LogStrategy(logMsg);
            case fail:
                return new FailStrategy(exceptionMsg);
            case grace:
                // Checked here so a missing period gets a message naming the grace strategy. The
                // parser would otherwise only report that "null" cannot be parsed.
                if (gracePeriod == null) {
                    throw new IllegalArgumentException("Grace period should not be null to create " +
                            "grace expiration strategy.");
                }
                // The deadline is the expiration timestamp plus the grace period. For example,
                // "1d0h0m" puts it 86,400,000 ms after expiration. The log and AGPL strategies are
                // handed over together with that deadline.
                long expirationTimestamp = DateTimeUtil.getRelativeTime(expirationDate);
                long gracePeriodInMilliseconds = LicenseFileUtil.parseGracePeriodStrToMilliseconds(gracePeriod);
                return new GraceBeforeTimestampStrategy(new LogStrategy(logMsg),
                        new AgplStrategy(exceptionMsg, switchedMsg, productName),
                        expirationTimestamp + gracePeriodInMilliseconds);
            default:
                throw new IllegalArgumentException("Invalid license file expiration strategy.");
        }
    }

    /**
     * Creates the strategy of handling unavailability of reporting server during the events reporting routine.
     *
     * @param limit         the limit to check for the related events.
     * @param productName   the name of product.
     * @param eventType     the type of event to get the limit for.
     * @return the concrete strategy implementation.
     */
    public static IStrategy createEventReportingUnavailabilityStrategy(Limit limit,
                                                                          String productName,
                                                                          String eventType) {
        String logMessage =
                MessageFormatUtil.format(
                        "Unable to connect to server during the event reporting. A \"{0}\" event for " +
                                "\"{1}\" product was not reported.",
                        eventType, productName);
        String exceptionMessage =
                MessageFormatUtil.format(
                        "Unable to connect to server during the event reporting. A \"{0}\" event for " +
                                "\"{1}\" product was not reported.",
                        eventType,
                        productName);

        return createUnavailabilityStrategy(limit, logMessage, exceptionMessage);
    }

    /**
     * Creates the strategy of handling unavailability of reporting server during the limit updating routine.
     *
     * @param limit         the limit to check for the related events.
     * @param productName   the name of product.
     * @param eventType     the type of event to get the limit for.
     * @return the concrete strategy implementation.
     */
    public static IStrategy createLimitUpdatingUnavailabilityStrategy(Limit limit,
                                                                      String productName,
                                                                      String eventType) {
        String logMessage =
                MessageFormatUtil.format(
                        "Unable to connect to server during the limit updating. A \"{0}\" limit " +
                                "for \"{1}\" product was not updated.",
                        eventType, productName);
        String exceptionMessage =
                MessageFormatUtil.format(
                        "Unable to connect to server during the limit updating. A \"{0}\" limit for \"{1}\" " +
                                "product was not updated.",
                        eventType, productName);

        return createUnavailabilityStrategy(limit, logMessage, exceptionMessage);
    }

    private static IStrategy createUnavailabilityStrategy(Limit limit, String logMessage, String exceptionMessage) {
        // Without a limit the fail strategy with the default error limit is used, not null.
        if (limit == null) {
            // by default take fail strategy
            return new FailStrategy(exceptionMessage, DEFAULT_FAIL_STRATEGY_ERROR_LIMIT);
        }

        // Unlike createLimitExceededStrategy, checkLimits and the limit type are not consulted
        // here. Only an explicit FALSE for sendEvents yields null.
        if (Boolean.FALSE.equals(limit.getSendEvents())) {
            return null;
        }

        UnavailabilityStrategy strategy = limit.getUnavailabilityStrategy();

        // A null unavailability strategy makes this enum switch throw NullPointerException instead
        // of reaching the default branch.
        switch (strategy) {
            case log:
                return new LogStrategy(logMessage);
            case grace:
                // The grace period is read from the limit itself. A null or malformed value makes
                // the parser throw IllegalArgumentException while the strategy is being created.
                return new GraceFromLastSuccessStrategy(
                        new LogStrategy(logMessage),
                        new FailStrategy(exceptionMessage, DEFAULT_FAIL_STRATEGY_ERROR_LIMIT),
                        LicenseFileUtil.parseGracePeriodStrToMilliseconds(limit.getGracePeriod()));
            case proceed:
                return new DoNothingStrategy();
            case fail:
                return new FailStrategy(exceptionMessage, DEFAULT_FAIL_STRATEGY_ERROR_LIMIT);
            default:
                throw new IllegalArgumentException("Invalid reporting unavailability strategy.");
        }
    }
}

/*
 * Supplies the default strategy applied when the remaining limits of a product and event type
 * cannot be updated.
 */
package com.itextpdf.licensing.base.reporting.resultprocessor;

import com.itextpdf.licensing.base.licensefile.Limit;
import com.itextpdf.licensing.base.strategy.StrategyFactory;
import com.itextpdf.licensing.base.strategy.TimeWrapperStrategy;

/**
 * Strategies applied when the remaining limits cannot be obtained.
 */
public class TimeWrapperStrategiesProcessor extends AbstractStrategiesProcessor<TimeWrapperStrategy> {
    @Override
    protected TimeWrapperStrategy createDefaultStrategy(Limit defaultLimit, String productName, String eventType) {
        // The factory's strategy is wrapped, so even a null result from it becomes a strategy
        // whose callbacks do nothing.
        return new TimeWrapperStrategy(
                StrategyFactory.createLimitUpdatingUnavailabilityStrategy(defaultLimit, productName, eventType));
    }
}

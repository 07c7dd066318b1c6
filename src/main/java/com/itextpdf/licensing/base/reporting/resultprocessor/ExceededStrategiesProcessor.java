/*
 * Supplies, for the strategies processor it extends, the default strategy for a product and event
 * type whose volume limit has been spent, built by the factory from the default limit.
 */
package com.itextpdf.licensing.base.reporting.resultprocessor;

import com.itextpdf.licensing.base.licensefile.Limit;
import com.itextpdf.licensing.base.strategy.IStrategy;
import com.itextpdf.licensing.base.strategy.StrategyFactory;

/**
 * Strategies applied when a volume limit has been spent.
 */
public class ExceededStrategiesProcessor extends AbstractStrategiesProcessor<IStrategy> {
    @Override
    protected IStrategy createDefaultStrategy(Limit defaultLimit, String productName, String eventType) {
        return StrategyFactory.createLimitExceededStrategy(defaultLimit, productName, eventType);
    }
}

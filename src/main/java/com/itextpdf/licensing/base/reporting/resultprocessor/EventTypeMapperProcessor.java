package com.itextpdf.licensing.base.reporting.resultprocessor;

import com.itextpdf.licensing.base.licensefile.Limit;
import com.itextpdf.licensing.base.strategy.IStrategy;
import com.itextpdf.licensing.base.strategy.StrategyFactory;

/**
 * Maps the reported event types of a product to the strategies applied when reporting them fails.
 */
public class EventTypeMapperProcessor extends AbstractStrategiesProcessor<IStrategy> {

    /**
     * Tells whether events of the type are reported for the product.
     */
    public boolean isProcessable(String productName, String eventType) {
        return extractStrategy(productName, eventType) != null;
    }

    @Override
    protected IStrategy createDefaultStrategy(Limit defaultLimit, String productName, String eventType) {
        return StrategyFactory.createEventReportingUnavailabilityStrategy(defaultLimit, productName, eventType);
    }
}

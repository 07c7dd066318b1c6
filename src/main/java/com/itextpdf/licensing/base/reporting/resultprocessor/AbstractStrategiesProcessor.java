package com.itextpdf.licensing.base.reporting.resultprocessor;

import com.itextpdf.licensing.base.licensefile.Limit;
import com.itextpdf.licensing.base.strategy.IStrategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Strategies by product and event type. Event types that were not given get a strategy built from
 * the product's default limit the first time they are asked for.
 *
 * @param <T> the strategy type
 */
public abstract class AbstractStrategiesProcessor<T extends IStrategy> {
    private final Map<String, Map<String, T>> strategies = new ConcurrentHashMap<>();
    private final Map<String, Limit> defaultLimits = new ConcurrentHashMap<>();

    public void putAllStrategiesWithDefaultLimit(String productName, Limit defaultLimit,
            Map<String, ? extends T> productStrategies) {
        strategies.put(productName, new ConcurrentHashMap<>(productStrategies));
        if (defaultLimit == null) {
            defaultLimits.remove(productName);
        } else {
            defaultLimits.put(productName, defaultLimit);
        }
    }

    public void removeStrategies(String productName) {
        strategies.remove(productName);
        defaultLimits.remove(productName);
    }

    public boolean isEmpty() {
        return strategies.isEmpty();
    }

    /**
     * Returns the strategy of the event type, or null when the product has none for it.
     */
    public T extractStrategy(String productName, String eventType) {
        Map<String, T> productStrategies = strategies.get(productName);
        if (productStrategies == null) {
            return null;
        }
        T strategy = productStrategies.get(eventType);
        Limit defaultLimit = defaultLimits.get(productName);
        if (strategy == null && defaultLimit != null) {
            strategy = createDefaultStrategy(defaultLimit, productName, eventType);
            if (strategy != null) {
                productStrategies.put(eventType, strategy);
            }
        }
        return strategy;
    }

    protected abstract T createDefaultStrategy(Limit defaultLimit, String productName, String eventType);
}

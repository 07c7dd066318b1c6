package com.itextpdf.licensing.base.strategy;

/**
 * Wraps the strategy applied on the timeline of remaining-limit updates. The wrapped strategy may be
 * absent, in which case nothing is done.
 */
public class TimeWrapperStrategy implements IStrategy {
    private final IStrategy strategy;

    public TimeWrapperStrategy(IStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public void onSuccess() {
        if (strategy != null) {
            strategy.onSuccess();
        }
    }

    @Override
    public void onFailure() {
        if (strategy != null) {
            strategy.onFailure();
        }
    }

    @Override
    public void onProcessing() {
        if (strategy != null) {
            strategy.onProcessing();
        }
    }
}

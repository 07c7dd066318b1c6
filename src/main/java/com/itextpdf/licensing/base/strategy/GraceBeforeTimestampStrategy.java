/*
 * Delegates each callback to one of two strategies, chosen afresh on every call by comparing the
 * relative clock from SystemUtil with the timestamp. With timestamp 5000, a call at 4999 goes to
 * the grace strategy and one at 5000 to the after strategy.
 */
package com.itextpdf.licensing.base.strategy;

import com.itextpdf.commons.utils.SystemUtil;

/**
 * Strategy that applies the grace strategy until the timestamp and the after strategy from then on.
 */
public class GraceBeforeTimestampStrategy implements IStrategy {
    private final IStrategy graceStrategy;
    private final IStrategy afterStrategy;
    private final long timestamp;

    public GraceBeforeTimestampStrategy(IStrategy graceStrategy, IStrategy afterStrategy, long timestamp) {
        this.graceStrategy = graceStrategy;
        this.afterStrategy = afterStrategy;
        this.timestamp = timestamp;
    }

    @Override
    public void onSuccess() {
        current().onSuccess();
    }

    @Override
    public void onFailure() {
        current().onFailure();
    }

    @Override
    public void onProcessing() {
        current().onProcessing();
    }

    private IStrategy current() {
        return SystemUtil.getRelativeTimeMillis() < timestamp ? graceStrategy : afterStrategy;
    }
}

package com.itextpdf.licensing.base.strategy;

import com.itextpdf.commons.utils.SystemUtil;

/**
 * Strategy that applies the grace strategy to failures within the grace period after the last
 * success (or after creation) and the after strategy to later ones.
 */
public class GraceFromLastSuccessStrategy implements IStrategy {
    private final IStrategy graceStrategy;
    private final IStrategy afterStrategy;
    private final long gracePeriod;
    private volatile long lastSuccess = SystemUtil.getRelativeTimeMillis();

    public GraceFromLastSuccessStrategy(IStrategy graceStrategy, IStrategy afterStrategy, long gracePeriod) {
        this.graceStrategy = graceStrategy;
        this.afterStrategy = afterStrategy;
        this.gracePeriod = gracePeriod;
    }

    @Override
    public void onSuccess() {
        lastSuccess = SystemUtil.getRelativeTimeMillis();
        graceStrategy.onSuccess();
        afterStrategy.onSuccess();
    }

    @Override
    public void onFailure() {
        if (SystemUtil.getRelativeTimeMillis() - lastSuccess < gracePeriod) {
            graceStrategy.onFailure();
        } else {
            afterStrategy.onFailure();
        }
    }

    @Override
    public void onProcessing() {
    }
}

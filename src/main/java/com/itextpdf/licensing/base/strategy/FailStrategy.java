package com.itextpdf.licensing.base.strategy;

import com.itextpdf.licensing.base.exceptions.LicenseKeyException;

/**
 * Strategy that throws its message once failures follow one another errorLimit times. A success
 * starts the count again.
 */
public class FailStrategy extends DoNothingStrategy {
    private final String message;
    private final int errorLimit;
    private int failures;

    public FailStrategy(String message) {
        this(message, 1);
    }

    public FailStrategy(String message, int errorLimit) {
        this.message = message;
        this.errorLimit = errorLimit;
    }

    @Override
    public synchronized void onSuccess() {
        failures = 0;
    }

    @Override
    public synchronized void onFailure() {
        if (++failures >= errorLimit) {
            throw new LicenseKeyException(message);
        }
    }
}

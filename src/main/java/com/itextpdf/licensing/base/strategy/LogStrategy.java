package com.itextpdf.licensing.base.strategy;

import org.slf4j.LoggerFactory;

/**
 * Strategy that logs its message on failure and lets the work proceed.
 */
public class LogStrategy extends DoNothingStrategy {
    private final String message;

    public LogStrategy(String message) {
        this.message = message;
    }

    @Override
    public void onFailure() {
        LoggerFactory.getLogger(LogStrategy.class).warn(message);
    }
}

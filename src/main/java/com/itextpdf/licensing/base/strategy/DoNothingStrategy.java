package com.itextpdf.licensing.base.strategy;

/**
 * Strategy that lets the work proceed whatever the outcome.
 */
public class DoNothingStrategy implements IStrategy {
    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onProcessing() {
    }
}

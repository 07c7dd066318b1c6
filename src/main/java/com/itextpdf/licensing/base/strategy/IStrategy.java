package com.itextpdf.licensing.base.strategy;

/**
 * What to do when a check or a server call succeeds or fails. {@link #onProcessing()} runs after
 * either outcome.
 */
public interface IStrategy {
    void onSuccess();

    void onFailure();

    void onProcessing();
}

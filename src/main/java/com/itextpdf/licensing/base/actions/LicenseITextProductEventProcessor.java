/*
 * Event processor added for one licensed product: confirmations are reported to the reporting
 * handler, and every other event is checked against the license limits.
 */
package com.itextpdf.licensing.base.actions;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.commons.actions.confirmations.ConfirmEvent;
import com.itextpdf.commons.actions.processors.ITextProductEventProcessor;
import com.itextpdf.licensing.base.reporting.IReportingHandler;
import com.itextpdf.licensing.base.reporting.ReportingHandlerKeeper;

/**
 * Processor of a licensed product: checks its events against the license limits and reports the
 * confirmed ones.
 */
public class LicenseITextProductEventProcessor implements ITextProductEventProcessor {
    private final String productName;

    public LicenseITextProductEventProcessor(String productName) {
        this.productName = productName;
    }

    @Override
    public void onEvent(AbstractProductProcessITextEvent event) {
        IReportingHandler handler = ReportingHandlerKeeper.getReportingHandler();
        if (event instanceof ConfirmEvent) {
            handler.reportEvent((ConfirmEvent) event);
        } else {
            // checkEvent throws when the event is forbidden or its limit is spent and its strategy
            // says so, and that exception leaves onEvent; the event's own product name is used,
            // not the stored one.
            handler.checkEvent(event.getProductName(), event.getEventType());
        }
    }

    @Override
    public String getProductName() {
        return productName;
    }
}

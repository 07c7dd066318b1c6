package com.itextpdf.licensing.base.reporting;

/**
 * Gives access to the reporting handler.
 */
public final class ReportingHandlerKeeper {
    private ReportingHandlerKeeper() {
    }

    public static IReportingHandler getReportingHandler() {
        return ReportingHandler.getInstance();
    }
}

package com.itextpdf.licensing.base.reporting;

import com.itextpdf.commons.actions.confirmations.ConfirmEvent;
import com.itextpdf.licensing.base.licensefile.LicenseFile;

import java.util.Map;

/**
 * Applies the limits of loaded license files to product events and reports confirmed events.
 */
public interface IReportingHandler {
    /**
     * Rebuilds the strategies of the product from its loaded license file, or drops them when none
     * is loaded.
     */
    void updateReportingForProduct(String productName);

    /**
     * Recreates the server connection after the reporting configuration changed.
     */
    void updateReportingConfig();

    void reportEvent(ConfirmEvent event);

    /**
     * Throws when the event is forbidden or its limit has been spent and its strategy says so.
     */
    void checkEvent(String productName, String eventType);

    Map<String, Long> getRemainingEvents(LicenseFile licenseFile);
}

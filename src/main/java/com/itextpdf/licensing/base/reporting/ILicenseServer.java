package com.itextpdf.licensing.base.reporting;

import com.itextpdf.licensing.base.reporting.serverstatus.LicenseServerHealthStatus;
import com.itextpdf.licensing.base.reporting.volume.ProductUsage;

import java.util.List;

/**
 * Server that receives usage reports and answers remaining-limit queries.
 */
public interface ILicenseServer {
    /**
     * Reports the usages and tells whether that succeeded.
     */
    boolean write(List<ProductUsage> usageList);

    List<ProductLimitsResponse> getRemainingEvents(List<ProductLimitsRequest> requestList);

    LicenseServerHealthStatus healthCheck();
}

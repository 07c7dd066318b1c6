package com.itextpdf.licensing.base.reporting;

import java.util.Map;

/**
 * Asks for the remaining events of a product, giving the limit of each event type.
 */
public final class ProductLimitsRequest {
    private final String licenseKey;
    private final String productName;
    private final Map<String, Long> limits;

    public ProductLimitsRequest(String licenseKey, String productName, Map<String, Long> limits) {
        this.licenseKey = licenseKey;
        this.productName = productName;
        this.limits = limits;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getProductName() {
        return productName;
    }

    public Map<String, Long> getLimits() {
        return limits;
    }
}

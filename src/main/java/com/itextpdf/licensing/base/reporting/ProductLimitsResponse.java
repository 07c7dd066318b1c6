/*
 * Immutable reply for one product from ILicenseServer.getRemainingEvents; LimitManager stores a
 * copy of its events under its product name when it rebuilds its cache.
 */
package com.itextpdf.licensing.base.reporting;

import java.util.Map;

/**
 * The remaining events of a product by event type.
 */
public final class ProductLimitsResponse {
    private final String licenseKey;
    private final String productName;
    private final Map<String, Long> events;

    public ProductLimitsResponse(String licenseKey, String productName, Map<String, Long> events) {
        this.licenseKey = licenseKey;
        this.productName = productName;
        this.events = events;
    }

    public String getProductName() {
        return productName;
    }

    public Map<String, Long> getEvents() {
        return events;
    }
}

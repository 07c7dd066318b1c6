/*
 * Holds one product's event counts under a license key, with the time of reporting; Jackson
 * serializes the four fields under the property names given, and eventTime has no getter.
 */
package com.itextpdf.licensing.base.reporting.volume;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Counts of each event type of one product under one license key, as reported.
 */
public final class ProductUsage {
    @JsonProperty("licenseKey")
    private final String licenseKey;

    @JsonProperty("productName")
    private final String productName;

    @JsonProperty("events")
    private final Map<String, Long> events;

    @JsonProperty("eventTime")
    private final String eventTime;

    public ProductUsage(String licenseKey, String productName, Map<String, Long> events, String eventTime) {
        this.licenseKey = licenseKey;
        this.productName = productName;
        // The map is stored as passed, so later changes made through the caller's reference show
        // through getEvents.
        this.events = events;
        this.eventTime = eventTime;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getProductName() {
        return productName;
    }

    public Map<String, Long> getEvents() {
        return events;
    }
}

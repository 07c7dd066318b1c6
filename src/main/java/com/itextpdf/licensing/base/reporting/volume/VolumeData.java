/*
 * Holds one count of one event type of a product under a license key; the factory creates each
 * with count 1, and the cache replaces it with a new instance when counts are summed.
 */
package com.itextpdf.licensing.base.reporting.volume;

/**
 * A count of events of one type of a product under one license key.
 */
public final class VolumeData {
    private final String licenseFileKey;
    private final String productName;
    private final String eventType;
    private final long count;

    /**
     * The license key may be null, as the factory passes when the product has no license file; the
     * cache still groups such counts by their null key.
     */
    public VolumeData(String licenseFileKey, String productName, String eventType, long count) {
        this.licenseFileKey = licenseFileKey;
        this.productName = productName;
        this.eventType = eventType;
        this.count = count;
    }

    public String getLicenseFileKey() {
        return licenseFileKey;
    }

    public String getProductName() {
        return productName;
    }

    public String getEventType() {
        return eventType;
    }

    public long getCount() {
        return count;
    }
}

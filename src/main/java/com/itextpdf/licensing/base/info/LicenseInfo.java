package com.itextpdf.licensing.base.info;

import java.util.Map;

/**
 * Information about a loaded license.
 */
public final class LicenseInfo {
    private final LicenceTypeInfo licenseType;
    private final Map<String, Long> remainingEvents;

    public LicenseInfo(LicenceTypeInfo licenseType, Map<String, Long> remainingEvents) {
        this.licenseType = licenseType;
        this.remainingEvents = remainingEvents;
    }

    public LicenceTypeInfo getLicenseType() {
        return licenseType;
    }

    /**
     * Remaining events by event type, null unless they were asked for.
     */
    public Map<String, Long> getRemainingEvents() {
        return remainingEvents;
    }
}

package com.itextpdf.licensing.base;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.commons.actions.data.ProductData;
import com.itextpdf.commons.actions.sequence.SequenceId;
import com.itextpdf.licensing.base.licensefile.LicenseFile;
import com.itextpdf.licensing.base.util.JsonUtil;

/**
 * Test-only start behind the licence check: loads a license file through the path LicenseKey uses
 * once a signature has verified.
 */
public final class TestLicenses {
    public static final String PRODUCT = "testProduct";
    public static final ProductData PRODUCT_DATA = new ProductData("Test Product", PRODUCT, "1.0", 2000, 2026);

    private TestLicenses() {
    }

    /**
     * A local-reporting license of {@link #PRODUCT} with the given JSON limits and extra fields.
     */
    public static String json(String limits, String extra) {
        return "{\"key\":\"test-key\",\"product\":\"" + PRODUCT + "\",\"type\":\"production\","
                + "\"eventReporting\":[\"local\"],\"limits\":" + limits + extra + ",\"signature\":\"AAAA\"}";
    }

    public static String volume(long value, String exceeded) {
        return "{\"type\":\"volume\",\"value\":" + value + ",\"sendEvents\":true,\"checkLimits\":true,"
                + "\"exceededStrategy\":\"" + exceeded + "\",\"unavailabilityStrategy\":\"fail\"}";
    }

    public static LicenseFile load(String json) {
        LicenseFile licenseFile = JsonUtil.deserializeFromString(json, LicenseFile.class);
        LicenseKey.loadVerifiedLicenseFile(licenseFile);
        return licenseFile;
    }

    /**
     * Unloads the license; the reporting handler then writes what it still holds.
     */
    public static void unload() {
        LicenseFileService.removeLicenseFile(PRODUCT);
    }

    public static final class TestEvent extends AbstractProductProcessITextEvent {
        private final String eventType;

        public TestEvent(String eventType) {
            super(new SequenceId(), PRODUCT_DATA);
            this.eventType = eventType;
        }

        @Override
        public String getEventType() {
            return eventType;
        }
    }
}

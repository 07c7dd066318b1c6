package com.itextpdf.licensing.base.reporting;

/**
 * Gives access to the license server factory.
 */
public final class LicenseServerFactoryKeeper {
    private static final LicenseServerFactory FACTORY = new LicenseServerFactory();

    private LicenseServerFactoryKeeper() {
    }

    public static LicenseServerFactory getLicenseServerFactory() {
        return FACTORY;
    }
}

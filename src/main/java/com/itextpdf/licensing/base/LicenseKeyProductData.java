/*
 * Holds one shared ProductData for the licensing library, built once and returned by getInstance;
 * other code compares product names against it.
 */
package com.itextpdf.licensing.base;

import com.itextpdf.commons.actions.data.ProductData;

/**
 * {@link ProductData} of the licensing library itself.
 */
public final class LicenseKeyProductData {
    private static final ProductData LICENSE_KEY_PRODUCT_DATA =
            new ProductData("licensekey", "licensekey", "1.0.0", 2000, 2026);

    private LicenseKeyProductData() {
    }

    public static ProductData getInstance() {
        return LICENSE_KEY_PRODUCT_DATA;
    }
}

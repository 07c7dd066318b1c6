package com.itextpdf.licensing.base;

import com.itextpdf.licensing.base.licensefile.LicenseFile;
import com.itextpdf.licensing.base.reporting.ReportingHandlerKeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the loaded license files by product. Files are stored only by {@link LicenseKey} once their
 * signature has verified.
 */
public final class LicenseFileService {
    private static final Map<String, LicenseFile> LICENSE_FILES = new ConcurrentHashMap<>();

    private LicenseFileService() {
    }

    public static LicenseFile getLicenseFileForProduct(String productName) {
        return productName == null ? null : LICENSE_FILES.get(productName);
    }

    public static List<LicenseFile> getLicenseFiles() {
        return new ArrayList<>(LICENSE_FILES.values());
    }

    /**
     * Unloads the license file of the product, after which the product runs under AGPL, and updates
     * the product's reporting.
     */
    public static void removeLicenseFile(String productName) {
        LICENSE_FILES.remove(productName);
        ReportingHandlerKeeper.getReportingHandler().updateReportingForProduct(productName);
    }

    static void putLicenseFile(LicenseFile licenseFile) {
        LICENSE_FILES.put(licenseFile.getProduct(), licenseFile);
    }
}

/*
 * Keeps the reporting settings in static volatile fields shared by all threads: the local report
 * directory, the file rotation values, the reporting types allowed by the loaded license, and the
 * set of products with statistics on. Setting the directory or the rotation at once asks the
 * reporting handler to update its reporting config, and LicenseServerFactory reads the values back
 * through the package-private getters. The reporting type in use is the first one in the license's
 * eventReporting list.
 */
package com.itextpdf.licensing.base.reporting;

import com.itextpdf.licensing.base.LicenseKeyProductData;
import com.itextpdf.licensing.base.exceptions.LicenseKeyException;
import com.itextpdf.licensing.base.exceptions.LicenseKeyExceptionMessageConstant;
import com.itextpdf.licensing.base.licensefile.ReportingType;
import com.itextpdf.licensing.base.util.LicenseFileUtil;
import com.itextpdf.licensing.base.util.PortingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reporting settings: the local report directory and its file rotation, and the products with
 * statistics enabled. The reporting type is the first one the loaded license allows.
 */
public final class LicenseKeyReportingConfigurer {
    /**
     * A concurrent set, so statistics can be switched on and off from any thread without locking.
     */
    private static final Set<String> STATISTICS_PRODUCTS = ConcurrentHashMap.newKeySet();

    private static volatile String localFileRootDir;
    private static volatile List<ReportingType> availableReportingTypes;
    private static volatile long fileSizeThreshold = AbstractLocalFileServer.DEFAULT_FILE_SIZE_THRESHOLD;
    private static volatile int filesAmountToArchive = AbstractLocalFileServer.DEFAULT_FILES_AMOUNT_TO_ARCHIVE;

    private LicenseKeyReportingConfigurer() {
    }

    public static String getLocalFileRootDir() {
        return localFileRootDir;
    }

    /**
     * Sets the directory of local reports, which must be readable and writable.
     */
    public static void setLocalFileRootDir(String directory) {
        // Null is accepted and clears the directory; local reporting then fails in
        // LicenseServerFactory with MISSING_LOCAL_FILE_ROOT_DIRECTORY.
        if (directory != null && !PortingUtils.canReadAndWriteInDirectory(directory)) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.INVALID_LOCAL_FILE_ROOT_DIRECTORY);
        }
        localFileRootDir = directory;
        ReportingHandlerKeeper.getReportingHandler().updateReportingConfig();
    }

    /**
     * Sets the size at which a local report file is closed and how many closed files are zipped.
     */
    public static void setLocalFileRotation(long fileSizeThresholdValue, int filesAmountToArchiveValue) {
        // Both values take effect when LicenseServerFactory next sets up the local file server.
        fileSizeThreshold = fileSizeThresholdValue;
        filesAmountToArchive = filesAmountToArchiveValue;
        ReportingHandlerKeeper.getReportingHandler().updateReportingConfig();
    }

    public static boolean isStatisticsEnabledForProduct(String productName) {
        return STATISTICS_PRODUCTS.contains(productName);
    }

    public static void setStatisticsEnabled(String productName, boolean enabled) {
        // The licensing library's own product name, taken from LicenseKeyProductData, is refused.
        if (LicenseKeyProductData.getInstance().getProductName().equals(productName)) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.STATISTICS_CANNOT_BE_ENABLED_FOR_LICENSEKEY);
        }
        if (enabled) {
            STATISTICS_PRODUCTS.add(productName);
        } else {
            STATISTICS_PRODUCTS.remove(productName);
        }
    }

    static long getFileSizeThreshold() {
        return fileSizeThreshold;
    }

    static int getFilesAmountToArchive() {
        return filesAmountToArchive;
    }

    /**
     * Takes the reporting types of the loaded license; null when none is loaded.
     */
    static void updateLicenseData(List<String> eventReporting) {
        if (eventReporting == null) {
            availableReportingTypes = null;
            return;
        }
        List<ReportingType> types = new ArrayList<>();
        // Every entry is parsed before the field is assigned, so a parse failure leaves the
        // previous types in place.
        for (String type : eventReporting) {
            types.add(LicenseFileUtil.parseStringToReportingType(type));
        }
        availableReportingTypes = types;
    }

    static ReportingType getConfiguredReportingType() {
        // The volatile field is read once, so the null check and get(0) see the same list; for
        // ["local", "remote"] this returns local.
        List<ReportingType> types = availableReportingTypes;
        if (types == null || types.isEmpty()) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.NO_AVAILABLE_REPORTING_TYPES_SPECIFIED);
        }
        return types.get(0);
    }
}

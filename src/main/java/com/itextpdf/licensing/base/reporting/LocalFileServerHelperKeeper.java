/*
 * Provides one stateless helper whose values go into the metadata of local report files: the
 * version from LicenseKeyProductData and the current time as formatted by VolumeDataAggregator for
 * usage sending.
 */
package com.itextpdf.licensing.base.reporting;

import com.itextpdf.licensing.base.LicenseKeyProductData;
import com.itextpdf.licensing.base.reporting.volume.VolumeDataAggregator;

/**
 * Gives the helper for local report files: the licensing library's version and the UTC time.
 */
public final class LocalFileServerHelperKeeper {
    private static final ILocalFileServerHelper HELPER = new ILocalFileServerHelper() {
        @Override
        public String getLicenseKeyVersion() {
            return LicenseKeyProductData.getInstance().getVersion();
        }

        @Override
        public String getCurrentTime() {
            return VolumeDataAggregator.getCurrentTimeForSendUsage();
        }
    };

    private LocalFileServerHelperKeeper() {
    }

    public static ILocalFileServerHelper getHelper() {
        return HELPER;
    }
}

package com.itextpdf.licensing.base.reporting;

import com.itextpdf.commons.utils.SystemUtil;
import com.itextpdf.licensing.base.LicenseKeyProductData;
import com.itextpdf.licensing.base.util.PortingUtils;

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
            return PortingUtils.getUtcTimestamp(SystemUtil.getRelativeTimeMillis());
        }
    };

    private LocalFileServerHelperKeeper() {
    }

    public static ILocalFileServerHelper getHelper() {
        return HELPER;
    }
}

package com.itextpdf.licensing.base.reporting;

import com.itextpdf.licensing.base.exceptions.LicenseKeyException;
import com.itextpdf.licensing.base.exceptions.LicenseKeyExceptionMessageConstant;
import com.itextpdf.licensing.base.licensefile.ReportingType;

/**
 * Gives the license server of the configured reporting type.
 */
public class LicenseServerFactory {

    /**
     * Local reporting gives the local file server set up with the configured directory and file
     * rotation. Remote reporting needs the remote module, which is not available.
     */
    public ILicenseServer obtainConfiguredLicenseServer() {
        ReportingType reportingType = LicenseKeyReportingConfigurer.getConfiguredReportingType();
        if (ReportingType.remote == reportingType) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.REMOTE_REPORTING_MISSING_REMOTE_MODULE);
        }
        if (LicenseKeyReportingConfigurer.getLocalFileRootDir() == null) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.MISSING_LOCAL_FILE_ROOT_DIRECTORY);
        }
        LocalFileLicenseServer server = LocalFileLicenseServer.getInstance();
        server.updateFileRotationConfiguration(LicenseKeyReportingConfigurer.getFileSizeThreshold(),
                LicenseKeyReportingConfigurer.getFilesAmountToArchive());
        return server;
    }
}

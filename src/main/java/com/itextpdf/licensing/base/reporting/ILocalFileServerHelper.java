package com.itextpdf.licensing.base.reporting;

/**
 * Values written into the metadata line of local report files.
 */
public interface ILocalFileServerHelper {
    String getLicenseKeyVersion();

    String getCurrentTime();
}

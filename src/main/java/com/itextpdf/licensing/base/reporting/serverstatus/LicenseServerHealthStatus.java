package com.itextpdf.licensing.base.reporting.serverstatus;

/**
 * Health of a license server as last checked.
 */
public enum LicenseServerHealthStatus {
    HEALTHY,
    UNHEALTHY_ON_CLIENT_SIDE,
    UNHEALTHY_ON_SERVER_SIDE
}

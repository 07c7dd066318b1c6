package com.itextpdf.licensing.base.info;

/**
 * Type of a loaded license.
 */
public enum LicenceTypeInfo {
    TRIAL,
    PRODUCTION
}

package com.itextpdf.licensing.base.licensefile;

/**
 * What happens when the license file has expired. Constants are named as in the license file.
 */
public enum OnExpirationStrategy {
    agpl, log, fail, grace
}

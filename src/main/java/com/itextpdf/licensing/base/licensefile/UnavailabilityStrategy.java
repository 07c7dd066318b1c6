package com.itextpdf.licensing.base.licensefile;

/**
 * What happens when the reporting server is unavailable. Constants are named as in the license file.
 */
public enum UnavailabilityStrategy {
    log, grace, proceed, fail
}

package com.itextpdf.licensing.base.licensefile;

/**
 * Where events are reported to. Constants are named as in the license file.
 */
public enum ReportingType {
    local, remote
}

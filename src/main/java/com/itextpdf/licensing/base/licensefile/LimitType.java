package com.itextpdf.licensing.base.licensefile;

/**
 * Type of a limit. Constants are named as in the license file.
 */
public enum LimitType {
    volume, unlimited, forbidden
}

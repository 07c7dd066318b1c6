package com.itextpdf.licensing.base.licensefile;

/**
 * What happens when a volume limit has been exceeded. Constants are named as in the license file.
 */
public enum ExceededStrategy {
    log, fail, agpl
}

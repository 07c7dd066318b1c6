package com.itextpdf.licensing.base.exceptions;

/**
 * Exception of the licensing library.
 */
public class LicenseKeyException extends RuntimeException {
    public LicenseKeyException(String message) {
        super(message);
    }
}

// Stand-in for the outside commons library: Base64 encoding, handed on to java.util.Base64.
package com.itextpdf.commons.utils;

/**
 * Base64 helper.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}

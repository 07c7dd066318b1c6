package com.itextpdf.tool.xml.xtra.xfa.util;

import com.itextpdf.text.BaseColor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by layout and drawing: tolerant float comparison, XFA colours and stream
 * reading.
 */
public final class XFAUtil {

    /**
     * Two coordinates closer than this (in pt) count as equal.
     */
    private static final float EPSILON = 0.01f;

    private XFAUtil() {
    }

    /**
     * a is less than b by more than EPSILON.
     */
    public static boolean lt(float a, float b) {
        return a < b - EPSILON;
    }

    /**
     * a is greater than b by more than EPSILON.
     */
    public static boolean gt(float a, float b) {
        return a > b + EPSILON;
    }

    public static boolean equal(float a, float b) {
        return Math.abs(a - b) <= EPSILON;
    }

    /**
     * Parses an XFA colour value "r,g,b" (each 0..255, spaces allowed). Missing or unreadable parts
     * count as 0.
     */
    public static BaseColor parseXfaColor(String value) {
        int[] rgb = new int[3];
        String[] parts = value.split(",");
        for (int i = 0; i < 3 && i < parts.length; i++) {
            try {
                rgb[i] = Math.max(0, Math.min(255, (int) Float.parseFloat(parts[i].trim())));
            } catch (NumberFormatException e) {
                rgb[i] = 0;
            }
        }
        return new BaseColor(rgb[0], rgb[1], rgb[2]);
    }

    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}

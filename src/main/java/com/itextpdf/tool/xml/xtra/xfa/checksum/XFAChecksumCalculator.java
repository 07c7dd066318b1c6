package com.itextpdf.tool.xml.xtra.xfa.checksum;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * The checksum a form packet carries for the template and datasets it was saved with: the
 * base64 MD5 digest of the normalized template followed by the normalized datasets.
 */
public final class XFAChecksumCalculator {

    private XFAChecksumCalculator() {
    }

    /**
     * @param normalizedTemplate template packet as {@link XFANormalizer} writes it
     * @param normalizedDatasets datasets packet as {@link XFANormalizer} writes it
     * @return the checksum
     */
    public static String calculate(String normalizedTemplate, String normalizedDatasets) {
        MD5Digest digest = new MD5Digest();
        for (String part : new String[] {normalizedTemplate, normalizedDatasets}) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            digest.update(bytes, 0, bytes.length);
        }
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return Base64.getEncoder().encodeToString(hash);
    }
}

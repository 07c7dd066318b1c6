/*
 * Checks a license file's signature by rebuilding the signed text: an unsigned copy of the file is
 * serialized to JSON, every character listed in SPACES is stripped, a fixed prefix is put in
 * front, and the certificate worker verifies that text against the file's stored signature. A null
 * file, a verifier exception and a failed match each end in LicenseKeyException.
 */
package com.itextpdf.licensing.base.util;

import com.itextpdf.licensing.base.exceptions.LicenseKeyException;
import com.itextpdf.licensing.base.licensefile.LicenseFile;

/**
 * Class for signature-related methods.
 */
public final class SigningUtil {

    /**
     * removeSpaces drops each of these characters wherever it appears, including inside JSON
     * string values.
     */
    private static final char[] SPACES = {(char) 32, (char) 12, (char) 10, (char) 13, (char) 9};

    private SigningUtil() {
    }

    /**
     * Checks signature of the license file with the certificate worker.
     *
     * @param licenseFile       the license file to check signature.
     * @param certificateWorker the certificate worker.
     * @throws LicenseKeyException if the license file is corrupted.
     */
    public static void checkSignature(LicenseFile licenseFile, CertificateWorker certificateWorker)
            throws LicenseKeyException {
        if (licenseFile == null) {
            throw new LicenseKeyException("License file was corrupted.");
        }

        String expectedSignature = getExpectedSignature(licenseFile);
        boolean isVerified;

        try {
            isVerified = certificateWorker.verify(expectedSignature, licenseFile.getSignature());
        } catch (Exception e) {
            throw new LicenseKeyException("Signature was corrupted.");
        }

        if (!isVerified) {
            throw new LicenseKeyException("License file was corrupted.");
        }
    }

    private static String getExpectedSignature(LicenseFile licenseFile) {
        LicenseFile licenseFileClone = licenseFile.unsignedCopy();

        return "iTextRulez" + removeSpaces(JsonUtil.serializeToString(licenseFileClone));
    }

    private static String removeSpaces(String value) {
        // Null input is returned as null rather than throwing.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (!isSpaceCharacter(c)) {
                sb.append(c);
            }
        }
        return (sb.toString());
    }

    private static boolean isSpaceCharacter(char c) {
        for (char sc : SPACES) {
            if (sc == c) {
                return true;
            }
        }
        return false;
    }


}

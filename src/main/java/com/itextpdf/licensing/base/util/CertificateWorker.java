package com.itextpdf.licensing.base.util;

import com.itextpdf.licensing.base.exceptions.LicenseKeyException;
import com.itextpdf.licensing.base.exceptions.LicenseKeyExceptionMessageConstant;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Verifies license signatures with the public key of the trusted certificate, read from the class
 * path resource {@link #TRUSTED_CERTIFICATE}. No such certificate ships, so nothing verifies.
 */
public final class CertificateWorker {
    static final String TRUSTED_CERTIFICATE = "/com/itextpdf/licensing/base/trusted.cer";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private final PublicKey publicKey;

    public CertificateWorker() {
        PublicKey key = null;
        try (InputStream is = CertificateWorker.class.getResourceAsStream(TRUSTED_CERTIFICATE)) {
            if (is != null) {
                key = CertificateFactory.getInstance("X.509").generateCertificate(is).getPublicKey();
            }
        } catch (Exception e) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.INVALID_PUBLIC_KEY);
        }
        this.publicKey = key;
    }

    /**
     * Checks that the Base64 signature was made over the data by the trusted certificate's key.
     */
    public boolean verify(String data, String signature) throws Exception {
        if (publicKey == null) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.CERTIFICATE_NOT_FOUND);
        }
        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(publicKey);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }
}

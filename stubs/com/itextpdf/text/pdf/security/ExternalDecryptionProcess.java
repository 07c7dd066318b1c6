// Stand-in for the PDF library's decryption process for certificate-encrypted input: gives the private key
// (and its security provider) that OpenPDF's PdfReader opens the recipient's envelope with.
package com.itextpdf.text.pdf.security;

import java.security.Key;

public interface ExternalDecryptionProcess {

    Key getCertificateKey();

    String getCertificateKeyProvider();
}

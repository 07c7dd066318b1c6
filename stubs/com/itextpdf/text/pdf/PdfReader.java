// Stand-in for the PDF library's reader: wraps OpenPDF's com.lowagie.text.pdf.PdfReader (password and
// certificate decryption included) and wraps the objects it gives.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.security.ExternalDecryptionProcess;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.Map;

public class PdfReader {

    final com.lowagie.text.pdf.PdfReader reader;
    private AcroFields acroFields;

    public PdfReader(InputStream is) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(is);
    }

    /**
     * Opens a document encrypted with a password (user or owner).
     */
    public PdfReader(InputStream is, byte[] password) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(is, password);
    }

    /**
     * Opens a document encrypted for the certificate, with the private key the decryption process gives.
     */
    public PdfReader(InputStream is, Certificate certificate, ExternalDecryptionProcess decryptionProcess) throws IOException {
        reader = new CertificateReader(is, certificate, decryptionProcess.getCertificateKey(),
                decryptionProcess.getCertificateKeyProvider());
    }

    public Map<String, String> getInfo() {
        return reader.getInfo();
    }

    public PdfDictionary getTrailer() {
        return (PdfDictionary) PdfObject.wrap(reader.getTrailer());
    }

    public PdfDictionary getCatalog() {
        return (PdfDictionary) PdfObject.wrap(reader.getCatalog());
    }

    public PRAcroForm getAcroForm() {
        com.lowagie.text.pdf.PRAcroForm form = reader.getAcroForm();
        return form == null ? null : new PRAcroForm(form);
    }

    public AcroFields getAcroFields() {
        if (acroFields == null) {
            acroFields = new AcroFields(reader.getAcroFields());
        }
        return acroFields;
    }

    public int getNumberOfPages() {
        return reader.getNumberOfPages();
    }

    /**
     * The /Resources of a page (1-based), inherited ones included.
     */
    public PdfDictionary getPageResources(int pageNumber) {
        return (PdfDictionary) PdfObject.wrap(reader.getPageN(pageNumber).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES));
    }

    /**
     * The page dictionary of a page (1-based).
     */
    public PdfDictionary getPageN(int pageNumber) {
        return (PdfDictionary) PdfObject.wrap(reader.getPageN(pageNumber));
    }

    public int getPageRotation(int pageNumber) {
        return reader.getPageRotation(pageNumber);
    }

    /**
     * The object an indirect reference points to; any other object as it is.
     */
    public static PdfObject getPdfObject(PdfObject obj) {
        return PdfObject.wrap(com.lowagie.text.pdf.PdfReader.getPdfObject(PdfObject.unwrap(obj)));
    }

    public Rectangle getCropBox(int pageNumber) {
        return new Rectangle(reader.getCropBox(pageNumber));
    }

    public PdfObject getPdfObject(int number) {
        return PdfObject.wrap(reader.getPdfObject(number));
    }

    /**
     * The stream's data with its filters decoded.
     */
    public static byte[] getStreamBytes(PRStream stream) throws IOException {
        return com.lowagie.text.pdf.PdfReader.getStreamBytes((com.lowagie.text.pdf.PRStream) stream.base);
    }

    private static final class CertificateReader extends com.lowagie.text.pdf.PdfReader {

        CertificateReader(InputStream is, Certificate certificate, Key key, String provider) throws IOException {
            this.certificate = certificate;
            this.certificateKey = key;
            this.certificateKeyProvider = provider;
            tokens = new com.lowagie.text.pdf.PRTokeniser(new com.lowagie.text.pdf.RandomAccessFileOrArray(is));
            readPdf();
        }
    }
}

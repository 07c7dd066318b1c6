package com.itextpdf.tool.xml.xtra.xfa;

import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.security.ExternalDecryptionProcess;

import java.security.cert.Certificate;

/**
 * Options of one flatten: how the source PDF is opened and what kind of PDF is written.
 */
public class XFAFlattenerProperties {

    /**
     * The PDF/A levels the output can conform to.
     */
    public enum ConformanceLevel {
        PDF_A_1A, PDF_A_1B, PDF_A_2A, PDF_A_2B, PDF_A_2U, PDF_A_3A, PDF_A_3B, PDF_A_3U;

        /**
         * @return the same level as the PDF writer names it
         */
        public PdfAConformanceLevel getNormalizedLevel() {
            return PdfAConformanceLevel.valueOf(name());
        }
    }

    /**
     * How the source PDF is decrypted: with a password, or with a certificate and the process
     * that holds its private key. The password wins when both are set.
     */
    public static class ReaderProperties {
        byte[] password;
        Certificate certificate;
        ExternalDecryptionProcess externalDecryptionProcess;

        public ReaderProperties setPassword(byte[] password) {
            this.password = password;
            return this;
        }

        public ReaderProperties setPublicKeySecurityParams(Certificate certificate,
                ExternalDecryptionProcess externalDecryptionProcess) {
            this.certificate = certificate;
            this.externalDecryptionProcess = externalDecryptionProcess;
            return this;
        }
    }

    /**
     * The output intent a PDF/A file needs: the output condition and its ICC profile.
     */
    public static class OutputIntent {
        private final String outputConditionIdentifier;
        private final String outputCondition;
        private final String registryName;
        private final String info;
        private final byte[] icc;

        public OutputIntent(String outputConditionIdentifier, String outputCondition, String registryName,
                String info, byte[] icc) {
            this.outputConditionIdentifier = outputConditionIdentifier;
            this.outputCondition = outputCondition;
            this.registryName = registryName;
            this.info = info;
            this.icc = icc;
        }

        public String getOutputConditionIdentifier() {
            return outputConditionIdentifier;
        }

        public String getOutputCondition() {
            return outputCondition;
        }

        public String getRegistryName() {
            return registryName;
        }

        public String getInfo() {
            return info;
        }

        public byte[] getIcc() {
            return icc;
        }
    }

    private ReaderProperties readerProperties = new ReaderProperties();
    private ConformanceLevel conformanceLevel;
    private MetaData metaData;
    private boolean tagged;
    private char pdfVersion = '4';
    private OutputIntent outputIntent;
    private boolean skipFormStateChecksumCheck;

    public ReaderProperties getReaderProperties() {
        return readerProperties;
    }

    public XFAFlattenerProperties setReaderProperties(ReaderProperties readerProperties) {
        this.readerProperties = readerProperties;
        return this;
    }

    public ConformanceLevel getConformanceLevel() {
        return conformanceLevel;
    }

    /**
     * A levels also make the output tagged.
     */
    public XFAFlattenerProperties setConformanceLevel(ConformanceLevel conformanceLevel) {
        this.conformanceLevel = conformanceLevel;
        return this;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public XFAFlattenerProperties setMetaData(MetaData metaData) {
        this.metaData = metaData;
        return this;
    }

    public boolean isTagged() {
        return tagged;
    }

    public XFAFlattenerProperties setTagged(boolean tagged) {
        this.tagged = tagged;
        return this;
    }

    /**
     * @return the minor digit of the output's PDF version, e.g. '7' for PDF 1.7
     */
    public char getPfdVersion() {
        return pdfVersion;
    }

    /**
     * @param pdfVersion the minor digit of the PDF version; '4' leaves the writer's default
     */
    public XFAFlattenerProperties setPdfVersion(char pdfVersion) {
        this.pdfVersion = pdfVersion;
        return this;
    }

    public OutputIntent getOutputIntent() {
        return outputIntent;
    }

    public XFAFlattenerProperties setOutputIntent(OutputIntent outputIntent) {
        this.outputIntent = outputIntent;
        return this;
    }

    public boolean isSkipFormStateChecksumCheck() {
        return skipFormStateChecksumCheck;
    }

    /**
     * @param skip true to apply the form packet's saved state without checking its checksum
     */
    public XFAFlattenerProperties setSkipFormStateChecksumCheck(boolean skip) {
        this.skipFormStateChecksumCheck = skip;
        return this;
    }

    /**
     * @return true when the output needs an XMP metadata stream: for PDF/A and for given metadata
     */
    public boolean needsXmpMetaData() {
        return conformanceLevel != null || metaData != null;
    }
}

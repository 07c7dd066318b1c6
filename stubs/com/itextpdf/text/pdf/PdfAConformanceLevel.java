// Stand-in for the PDF library's PDF/A conformance level (part and conformance letter, used by the PdfAWriter
// stand-in for OpenPDF's XMP writer).
package com.itextpdf.text.pdf;

public enum PdfAConformanceLevel {
    PDF_A_1A, PDF_A_1B, PDF_A_2A, PDF_A_2B, PDF_A_2U, PDF_A_3A, PDF_A_3B, PDF_A_3U;

    /** The pdfaid part: "1", "2" or "3". */
    String getPart() {
        return name().substring(6, 7);
    }

    /** The pdfaid conformance: "A", "B" or "U". */
    String getConformance() {
        return name().substring(7);
    }
}

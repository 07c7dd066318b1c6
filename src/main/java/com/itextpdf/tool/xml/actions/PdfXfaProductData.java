package com.itextpdf.tool.xml.actions;

import com.itextpdf.commons.actions.data.ProductData;

/**
 * {@link ProductData} instance for the pdfXfa product.
 */
public final class PdfXfaProductData {

    /**
     * Product name constant.
     */
    private static final String PDF_XFA_PRODUCT_NAME = "pdfXfa";

    /**
     * Public product name constant.
     */
    private static final String PDF_XFA_PUBLIC_PRODUCT_NAME = "pdfXFA";

    /**
     * Product version constant.
     */
    private static final String PDF_XFA_VERSION = "5.0.6";

    /**
     * Product's copyright since year constant.
     */
    private static final int PDF_XFA_COPYRIGHT_SINCE = 2000;

    /**
     * Product's copyright to year constant.
     */
    private static final int PDF_XFA_COPYRIGHT_TO = 2026;

    /**
     * Product data instance.
     */
    private static final ProductData PDF_XFA_PRODUCT_DATA = new ProductData(
            PDF_XFA_PUBLIC_PRODUCT_NAME,
            PDF_XFA_PRODUCT_NAME,
            PDF_XFA_VERSION,
            PDF_XFA_COPYRIGHT_SINCE,
            PDF_XFA_COPYRIGHT_TO
    );

    /**
     * Private constructor.
     */
    private PdfXfaProductData() {
        // empty constructor
    }

    /**
     * Returns pdfXfa {@link ProductData} instance.
     *
     * @return the pdfXfa {@link ProductData} instance.
     */
    public static ProductData getInstance() {
        // Always returns the same object, built once at class initialization from the constants
        // above, so every caller shares it. The public name and the internal name differ only in
        // letter case and are passed in that order.
        return PDF_XFA_PRODUCT_DATA;
    }

}

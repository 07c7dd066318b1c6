// Stand-in for the outside commons library: description of a product; plain JDK.
package com.itextpdf.commons.actions.data;

/**
 * Names, version and copyright years of a product.
 */
public final class ProductData {
    /**
     * Unlike the commons library class, which compares products by their fields, this stub keeps
     * Object's identity equals and hashCode.
     */
    private final String publicProductName;
    private final String productName;
    private final String version;
    private final int sinceCopyrightYear;
    private final int toCopyrightYear;

    public ProductData(String publicProductName, String productName, String version, int sinceCopyrightYear,
            int toCopyrightYear) {
        this.publicProductName = publicProductName;
        this.productName = productName;
        this.version = version;
        this.sinceCopyrightYear = sinceCopyrightYear;
        this.toCopyrightYear = toCopyrightYear;
    }

    public String getPublicProductName() {
        return publicProductName;
    }

    public String getProductName() {
        return productName;
    }

    public String getVersion() {
        return version;
    }

    public int getSinceCopyrightYear() {
        return sinceCopyrightYear;
    }

    public int getToCopyrightYear() {
        return toCopyrightYear;
    }
}

// Stand-in for the PDF library's image: wraps OpenPDF's com.lowagie.text.Image (PNG, JPEG, GIF, BMP, TIFF data).
package com.itextpdf.text;

public class Image {

    final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(byte[] data) throws DocumentException, java.io.IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(data));
        } catch (com.lowagie.text.BadElementException e) {
            throw new DocumentException(e);
        }
    }

    /**
     * The OpenPDF image this stands for.
     */
    public com.lowagie.text.Image image() {
        return image;
    }

    public float getWidth() {
        return image.getWidth();
    }

    public float getHeight() {
        return image.getHeight();
    }
}

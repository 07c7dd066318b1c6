// Stand-in for the PDF library's canvas: wraps OpenPDF's com.lowagie.text.pdf.PdfContentByte and hands each
// drawing call on to it.
package com.itextpdf.text.pdf;

import com.itextpdf.text.BaseColor;

public class PdfContentByte {

    final com.lowagie.text.pdf.PdfContentByte cb;
    BaseFont font;
    private float fontSize;

    public PdfContentByte(PdfWriter writer) {
        this(new com.lowagie.text.pdf.PdfContentByte(writer == null ? null : writer.w));
    }

    PdfContentByte(com.lowagie.text.pdf.PdfContentByte cb) {
        this.cb = cb;
    }

    public com.lowagie.text.pdf.ByteBuffer getInternalBuffer() {
        return cb.getInternalBuffer();
    }

    /**
     * Appends the other canvas's content to this one.
     */
    public void add(PdfContentByte other) {
        cb.add(other.cb);
    }

    public void reset(boolean validateContent) {
        cb.reset(validateContent);
        font = null;
    }

    /**
     * A new empty canvas on the same page or template, with this canvas's graphic state when asked.
     */
    public PdfContentByte getDuplicate(boolean inheritGraphicState) {
        PdfContentByte duplicate = new PdfContentByte(cb.getDuplicate());
        if (inheritGraphicState) {
            duplicate.inheritGraphicState(this);
        }
        return duplicate;
    }

    /**
     * Takes over the other canvas's current font and size, so text can be shown here without setting it again.
     * Nothing is written: the other canvas's content already set them.
     */
    public void inheritGraphicState(PdfContentByte other) {
        if (other.font != null) {
            com.lowagie.text.pdf.ByteBuffer buffer = cb.getInternalBuffer();
            int size = buffer.size();
            setFontAndSize(other.font, other.fontSize);
            buffer.setSize(size);
        }
    }

    public void saveState() {
        cb.saveState();
    }

    public void restoreState() {
        cb.restoreState();
    }

    public void concatCTM(java.awt.geom.AffineTransform transform) {
        double[] m = new double[6];
        transform.getMatrix(m);
        cb.concatCTM((float) m[0], (float) m[1], (float) m[2], (float) m[3], (float) m[4], (float) m[5]);
    }

    public void setGState(PdfGState gState) {
        cb.setGState(gState.gState());
    }

    public void setColorFill(BaseColor color) {
        cb.setColorFill(color);
    }

    public void setRGBColorFill(int red, int green, int blue) {
        cb.setRGBColorFill(red, green, blue);
    }

    public void rectangle(float x, float y, float width, float height) {
        cb.rectangle(x, y, width, height);
    }

    public void fill() {
        cb.fill();
    }

    public void stroke() {
        cb.stroke();
    }

    public void moveTo(float x, float y) {
        cb.moveTo(x, y);
    }

    public void lineTo(float x, float y) {
        cb.lineTo(x, y);
    }

    public void closePath() {
        cb.closePath();
    }

    public void circle(float x, float y, float r) {
        cb.circle(x, y, r);
    }

    public void arc(float x1, float y1, float x2, float y2, float startAng, float extent) {
        cb.arc(x1, y1, x2, y2, startAng, extent);
    }

    public void roundRectangle(float x, float y, float width, float height, float r) {
        cb.roundRectangle(x, y, width, height, r);
    }

    public void setLineWidth(float width) {
        cb.setLineWidth(width);
    }

    public void setLineDash(float phase) {
        cb.setLineDash(phase);
    }

    public void setLineDash(float[] array, float phase) {
        cb.setLineDash(array, phase);
    }

    public void setColorStroke(BaseColor color) {
        cb.setColorStroke(color);
    }

    public void beginText() {
        cb.beginText();
    }

    public void endText() {
        cb.endText();
    }

    public void setFontAndSize(BaseFont font, float size) {
        cb.setFontAndSize(font.base, size);
        this.font = font;
        this.fontSize = size;
    }

    public void moveText(float x, float y) {
        cb.moveText(x, y);
    }

    public void showText(String text) {
        cb.showText(text);
    }

    public float getEffectiveStringWidth(String text, boolean kerned) {
        return cb.getEffectiveStringWidth(text, kerned);
    }

    public void setTextMatrix(float x, float y) {
        cb.setTextMatrix(x, y);
    }

    /**
     * Draws the image with the transformation a b c d e f (the image's unit square is scaled by a and d).
     */
    public void addImage(com.itextpdf.text.Image image, float a, float b, float c, float d, float e, float f)
            throws com.itextpdf.text.DocumentException {
        try {
            cb.addImage(image.image(), a, b, c, d, e, f);
        } catch (com.lowagie.text.DocumentException ex) {
            throw new com.itextpdf.text.DocumentException(ex);
        }
    }

    public PdfTemplate createTemplate(float width, float height) {
        return new PdfTemplate(cb.createTemplate(width, height));
    }

    public void addTemplate(PdfTemplate template, float x, float y) {
        cb.addTemplate(template.template(), x, y);
    }

    /**
     * Places the template like addTemplate(template, x, y); OpenPDF marks no content, so the flag changes nothing.
     */
    public void addTemplate(PdfTemplate template, float x, float y, boolean asMarkedContent) {
        addTemplate(template, x, y);
    }
}

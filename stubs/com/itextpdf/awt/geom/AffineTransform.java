// Stand-in for the PDF library's affine transform: hands on to java.awt.geom.AffineTransform.
package com.itextpdf.awt.geom;

public class AffineTransform extends java.awt.geom.AffineTransform {

    public AffineTransform() {
    }

    public AffineTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
        super(m00, m10, m01, m11, m02, m12);
    }

    public static AffineTransform getRotateInstance(double theta) {
        AffineTransform t = new AffineTransform();
        t.rotate(theta);
        return t;
    }

    public static AffineTransform getTranslateInstance(double tx, double ty) {
        return new AffineTransform(1, 0, 0, 1, tx, ty);
    }

    /**
     * Transforms src into dst, or into a new point when dst is null.
     */
    public Point2D transform(Point2D src, Point2D dst) {
        java.awt.geom.Point2D p = super.transform(src, null);
        if (dst == null) {
            dst = new Point();
        }
        dst.setLocation(p.getX(), p.getY());
        return dst;
    }
}

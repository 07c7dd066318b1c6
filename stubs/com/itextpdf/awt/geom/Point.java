// Stand-in for the PDF library's point: a java.awt.geom.Point2D with double coordinates.
package com.itextpdf.awt.geom;

public class Point extends Point2D {

    private double x;
    private double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }
}

// Stand-in for the PDF library's 2D point: hands on to java.awt.geom.Point2D.
package com.itextpdf.awt.geom;

public abstract class Point2D extends java.awt.geom.Point2D {
}

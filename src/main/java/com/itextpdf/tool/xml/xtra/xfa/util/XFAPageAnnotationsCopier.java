/*
 * Copies the annotations of one page of a read PDF onto the writer's current page as new
 * annotations. copySupportedAnnotations reads the page's Annots array and builds a single affine
 * transform from the page rotation and crop box. Each annotation dictionary that passes
 * isSupported has its Rect mapped through that transform by transformRect, and its appearance
 * streams turned by turnAppearances. All of its other keys are then copied onto a fresh
 * PdfAnnotation, except the ones in SKIPPED_KEYS and a GoTo action. turnAppearances rewrites the
 * Matrix entry of the reader's own stream objects rather than a copy of them.
 */
package com.itextpdf.tool.xml.xtra.xfa.util;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.awt.geom.Point;
import com.itextpdf.awt.geom.Point2D;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.xtra.xfa.XFAFlattener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies the annotations of a source page onto the writer's current page, where the source page is
 * drawn beneath the form (the interactiveForms base profile). Their rectangles follow the page's
 * crop box offset and rotation, so they land where the upright page shows them, and their appearances
 * turn with the page. Widgets are left out
 * when asked, as the form's fields are drawn by the flattener; popups and links into the source's
 * page tree are never copied.
 */
public class XFAPageAnnotationsCopier {

    private static final PdfName ANNOTS = new PdfName("Annots");
    private static final PdfName SUBTYPE = new PdfName("Subtype");
    private static final PdfName RECT = new PdfName("Rect");
    private static final PdfName ACTION = new PdfName("A");
    private static final PdfName APPEARANCE = new PdfName("AP");
    private static final PdfName MATRIX = new PdfName("Matrix");
    private static final PdfName ACTION_TYPE = new PdfName("S");
    /**
     * P, Parent, Popup, IRT and Dest may refer to pages or annotations of the source document.
     * Rect is left out because the new annotation's constructor already holds the transformed
     * rectangle.
     */
    private static final Set<PdfName> SKIPPED_KEYS = new HashSet<PdfName>(Arrays.asList(new PdfName("P"),
            new PdfName("Parent"), new PdfName("Popup"), new PdfName("IRT"), new PdfName("Dest"), RECT));

    private final PdfWriter writer;
    /**
     * When true, Widget annotations are dropped as well as Popups.
     */
    private final boolean skipWidgets;

    public XFAPageAnnotationsCopier(PdfWriter writer, boolean skipWidgets) {
        this.writer = writer;
        this.skipWidgets = skipWidgets;
    }

    /**
     * PdfName.toString keeps the leading slash, hence "/Popup". An annotation without a Subtype
     * becomes the empty string and is kept.
     */
    private boolean isSupported(PdfDictionary annotation) {
        PdfName subtype = annotation.getAsName(SUBTYPE);
        String type = subtype != null ? subtype.toString() : "";
        return !"/Popup".equals(type) && !(skipWidgets && "/Widget".equals(type));
    }

    public void copySupportedAnnotations(PdfReader reader, int pageNumber) {
        PdfDictionary page = reader.getPageN(pageNumber);
        // getPdfObject resolves an indirect Annots reference. A missing page, a missing Annots
        // entry or a non-array value copies nothing.
        PdfObject annots = page != null ? PdfReader.getPdfObject(page.get(ANNOTS)) : null;
        if (!(annots instanceof PdfArray)) {
            return;
        }
        int rotation = reader.getPageRotation(pageNumber);
        // the crop box moved to the origin and, on a rotated page, turned back upright as the page is drawn
        double[] m = XFAFlattener.getRotationTransformationMatrix(rotation % 360, reader.getCropBox(pageNumber));
        AffineTransform transform = new AffineTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
        // Entries are usually indirect references, so each one is resolved before its type is
        // tested.
        for (PdfObject ref : (PdfArray) annots) {
            PdfObject obj = PdfReader.getPdfObject(ref);
            if (!(obj instanceof PdfDictionary) || !isSupported((PdfDictionary) obj)) {
                continue;
            }
            PdfDictionary source = (PdfDictionary) obj;
            // A missing or unreadable Rect gives null, and the annotation is skipped before its
            // appearances are touched.
            Rectangle rect = transformRect(source.getAsArray(RECT), transform);
            if (rect == null) {
                continue;
            }
            turnAppearances(source.getAsDict(APPEARANCE), rotation);
            PdfAnnotation annotation = new PdfAnnotation(writer, rect);
            for (PdfName key : source.getKeys()) {
                // && binds tighter than ||. A key is skipped when it is in SKIPPED_KEYS, or when
                // it is A and that action's S is GoTo. Other actions, such as URI, are copied.
                if (SKIPPED_KEYS.contains(key) || ACTION.equals(key) && isGoTo(source.getAsDict(ACTION))) {
                    continue;
                }
                // The value is copied as stored, so an indirect reference stays a reference.
                annotation.put(key, source.get(key));
            }
            writer.addAnnotation(annotation);
        }
    }

    /**
     * Turns the appearance streams with the page, so they show upright in the turned rectangle.
     */
    private static void turnAppearances(PdfDictionary appearances, int rotation) {
        // A rotation of 0 or any multiple of 360 leaves the streams as they are.
        if (appearances == null || rotation % 360 == 0) {
            return;
        }
        // Each entry (N, R, D) is either one stream or a dictionary of state streams, as for a
        // checkbox. Both shapes are handled.
        for (PdfName key : appearances.getKeys()) {
            PdfObject value = PdfReader.getPdfObject(appearances.get(key));
            if (value instanceof PRStream) {
                turn((PRStream) value, rotation);
            } else if (value instanceof PdfDictionary) {
                for (PdfName state : ((PdfDictionary) value).getKeys()) {
                    PdfObject stream = PdfReader.getPdfObject(((PdfDictionary) value).get(state));
                    if (stream instanceof PRStream) {
                        turn((PRStream) stream, rotation);
                    }
                }
            }
        }
    }

    /**
     * Starts from the identity matrix when the stream has no Matrix. Otherwise it starts from the
     * six parsed numbers of the existing one.
     */
    private static void turn(PRStream stream, int rotation) {
        AffineTransform matrix = new AffineTransform();
        PdfObject old = PdfReader.getPdfObject(stream.get(MATRIX));
        if (old instanceof PdfArray) {
            double[] m = new double[6];
            for (int i = 0; i < 6; i++) {
                m[i] = Double.parseDouble(PdfReader.getPdfObject(((PdfArray) old).getPdfObject(i)).toString());
            }
            matrix = new AffineTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
        }
        // preConcatenate applies the rotation after the existing matrix. For rotation 90 and no
        // Matrix, the result is a turn by -90 degrees: {cos, sin, -sin, cos, 0, 0} = {~6e-17, -1,
        // 1, ~6e-17, 0, 0}.
        matrix.preConcatenate(AffineTransform.getRotateInstance(Math.toRadians(-(rotation % 360))));
        double[] m = new double[6];
        matrix.getMatrix(m);
        float[] values = new float[6];
        for (int i = 0; i < 6; i++) {
            // Cuts rounding noise such as cos(-90°) ≈ 6e-17 to an exact 0. In the example this
            // gives [0 -1 1 0 0 0].
            values[i] = Math.abs(m[i]) < 1e-6 ? 0 : (float) m[i];
        }
        stream.put(MATRIX, new PdfArray(values));
    }

    /**
     * A null action or a missing S counts as not GoTo.
     */
    private static boolean isGoTo(PdfDictionary action) {
        PdfName type = action != null ? action.getAsName(ACTION_TYPE) : null;
        return type != null && "/GoTo".equals(type.toString());
    }

    /**
     * Any RuntimeException while reading the four numbers, such as a NumberFormatException for a
     * non-number, gives null instead of failing the whole page.
     */
    static Rectangle transformRect(PdfArray rect, AffineTransform transform) {
        if (rect == null) {
            return null;
        }
        float[] v = new float[4];
        try {
            for (int i = 0; i < 4; i++) {
                v[i] = Float.parseFloat(PdfReader.getPdfObject(rect.getPdfObject(i)).toString());
            }
        } catch (RuntimeException e) {
            return null;
        }
        // Only two opposite corners are mapped. Under a quarter-turn rotation plus a shift, they
        // still span the same axis-aligned box.
        Point2D a = transform.transform(new Point(v[0], v[1]), null);
        Point2D b = transform.transform(new Point(v[2], v[3]), null);
        Rectangle r = new Rectangle((float) a.getX(), (float) a.getY(), (float) b.getX(), (float) b.getY());
        // After a turn, corner a may lie right of or above b. normalize swaps the edges so that
        // llx < urx and lly < ury.
        r.normalize();
        return r;
    }
}

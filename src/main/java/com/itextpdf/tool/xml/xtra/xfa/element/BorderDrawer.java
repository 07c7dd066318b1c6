/*
 * Reads a border-like node once, in the constructor, into four edge strokes, a corner radius and a
 * fill colour, then paints them on a PDF canvas inside a given rectangle. The node's tag name
 * picks the outline: a line, an arc, a rounded rectangle or a plain one. draw fills first and
 * strokes over the fill. When all four edges match, the outline is one closed path; otherwise each
 * visible edge is a separate straight side. Hidden or zero-thickness edges are stored as null and
 * skipped.
 */
package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.tool.xml.css.CssUtils;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAUtil;

import java.util.List;

/**
 * Draws an XFA &lt;border&gt; (or &lt;rectangle&gt;): its fill, then its four edges (top, right,
 * bottom, left) with their thickness, colour, stroke and presence, and its corner radius. A
 * &lt;line&gt; or &lt;arc&gt; is traced in the box instead and stroked with its one edge.
 */
public class BorderDrawer {

    /**
     * Used when an edge has no thickness attribute; it converts to 0.5 points.
     */
    private static final String DEFAULT_THICKNESS = "0.5pt";

    /**
     * One edge or corner: null when it is not drawn.
     */
    static class Stroke {
        /**
         * These defaults are what an edge gets when the border has no edge element at all.
         */
        float thickness = 0.5f;
        BaseColor color = BaseColor.BLACK;
        String stroke = "solid";

        /**
         * A null other is never the same, so one missing edge forces drawing the sides one by one.
         */
        boolean sameAs(Stroke o) {
            return o != null && thickness == o.thickness && color.equals(o.color) && stroke.equals(o.stroke);
        }
    }

    private final FormNode node;
    /**
     * Index 0 is top, 1 right, 2 bottom, 3 left, the order draw uses for separate sides; a null
     * entry is not drawn.
     */
    private final Stroke[] edges = new Stroke[4];
    /**
     * In points; stays 0 without a corner or without a radius attribute.
     */
    private float radius;
    /**
     * Null means no fill is painted.
     */
    private BaseColor fillColor;

    public BorderDrawer(FormNode border) {
        node = border;
        // A hidden border leaves every edge and the fill null, so isEmpty is true and draw does
        // nothing.
        if (!isPresent(border)) {
            return;
        }
        List<FormNode> edgeNodes = border.retrieveChildren("edge");
        // Fewer than four edges: the last one given stands for the rest; none gives the default edge.
        for (int i = 0; i < 4; i++) {
            // With two edges given, top uses edge 0 and right, bottom and left all use edge 1;
            // with none, edge is null and readStroke returns the default 0.5pt black solid stroke.
            FormNode edge = edgeNodes.isEmpty() ? null : edgeNodes.get(Math.min(i, edgeNodes.size() - 1));
            edges[i] = readStroke(edge);
        }
        List<FormNode> corners = border.retrieveChildren("corner");
        if (!corners.isEmpty()) {
            // Only the first corner's radius is read, and it is used for all four corners.
            String r = corners.get(0).retrieveAttribute("radius");
            radius = r != null ? toPt(r) : 0;
        }
        FormNode fill = border.retrieveChild("fill");
        if (fill != null && isPresent(fill)) {
            // A visible fill without a colour value paints white.
            fillColor = BaseColor.WHITE;
            FormNode color = fill.retrieveChild("color");
            if (color != null && color.retrieveAttribute("value") != null) {
                fillColor = XFAUtil.parseXfaColor(color.retrieveAttribute("value"));
            }
        }
    }

    private static boolean isPresent(FormNode node) {
        String presence = node.retrieveAttribute("presence");
        // A missing presence counts as visible; any other value hides the node.
        return presence == null || "visible".equals(presence);
    }

    private static float toPt(String value) {
        // Converts a length with its unit, such as 2mm, to points.
        return CssUtils.getInstance().parsePxInCmMmPcToPt(value, "pt");
    }

    private static Stroke readStroke(FormNode edge) {
        Stroke s = new Stroke();
        // A missing edge element means the default stroke, unlike a hidden edge, which means no
        // stroke.
        if (edge == null) {
            return s;
        }
        if (!isPresent(edge)) {
            return null;
        }
        String thickness = edge.retrieveAttribute("thickness");
        s.thickness = toPt(thickness != null ? thickness : DEFAULT_THICKNESS);
        String stroke = edge.retrieveAttribute("stroke");
        if (stroke != null) {
            s.stroke = stroke;
        }
        FormNode color = edge.retrieveChild("color");
        if (color != null && color.retrieveAttribute("value") != null) {
            s.color = XFAUtil.parseXfaColor(color.retrieveAttribute("value"));
        }
        // A thickness of zero or less means the edge is not drawn.
        return s.thickness > 0 ? s : null;
    }

    /**
     * Nothing to draw: no visible edge and no fill.
     */
    public boolean isEmpty() {
        return fillColor == null && edges[0] == null && edges[1] == null && edges[2] == null && edges[3] == null;
    }

    public void draw(PdfContentByte canvas, XFARectangle rec) {
        // Nothing is drawn for a missing rectangle, one without position or size, or a border with
        // nothing to show.
        if (rec == null || rec.getLlx() == null || rec.getUry() == null || rec.getWidth() == null
                || rec.getHeight() == null || isEmpty()) {
            return;
        }
        float x = rec.getLlx(), y = rec.getLly(), w = rec.getWidth(), h = rec.getHeight();
        // The radius is capped at half the shorter side so corners cannot overlap; a 20pt radius
        // on a 30 by 10 box becomes 5.
        float r = Math.min(radius, Math.min(w, h) / 2);
        // Saving state keeps the colours, line width and dash set below from reaching later
        // drawing; restoreState at the end undoes them.
        canvas.saveState();
        if (fillColor != null) {
            canvas.setColorFill(fillColor);
            path(canvas, x, y, w, h, r);
            canvas.fill();
        }
        // Only four equal visible edges stroke the shape's own path, so rounded corners and line
        // or arc shapes appear only then; otherwise each visible edge is a straight side of the
        // box.
        if (edges[0] != null && edges[0].sameAs(edges[1]) && edges[0].sameAs(edges[2]) && edges[0].sameAs(edges[3])) {
            applyStroke(canvas, edges[0]);
            path(canvas, x, y, w, h, r);
            canvas.stroke();
        } else {
            // top, right, bottom, left as separate lines
            float[][] lines = {{x, y + h, x + w, y + h}, {x + w, y + h, x + w, y}, {x + w, y, x, y}, {x, y, x, y + h}};
            for (int i = 0; i < 4; i++) {
                if (edges[i] != null) {
                    applyStroke(canvas, edges[i]);
                    canvas.moveTo(lines[i][0], lines[i][1]);
                    canvas.lineTo(lines[i][2], lines[i][3]);
                    canvas.stroke();
                }
            }
        }
        canvas.restoreState();
    }

    private void path(PdfContentByte canvas, float x, float y, float w, float h, float r) {
        // The tag name of the node given to the constructor picks the outline.
        String shape = node.retrieveTagName();
        if ("line".equals(shape)) {
            // slope "\" runs from top left to bottom right, "/" from bottom left to top right
            boolean rising = "/".equals(node.retrieveAttribute("slope"));
            // For a 100 by 20 box at (0,0), slope / runs from (0,0) to (100,20); any other slope
            // runs from (0,20) to (100,0).
            canvas.moveTo(x, rising ? y : y + h);
            canvas.lineTo(x + w, rising ? y + h : y);
        } else if ("arc".equals(shape)) {
            // A circular arc uses the largest square centred in the box: for 100 by 40, d is 40
            // and x moves right by 30.
            if ("1".equals(node.retrieveAttribute("circular"))) {
                float d = Math.min(w, h);
                x += (w - d) / 2;
                y += (h - d) / 2;
                w = h = d;
            }
            // The defaults give a full ellipse or circle.
            canvas.arc(x, y, x + w, y + h, angle("startAngle", 0), angle("sweepAngle", 360));
        } else if (r > 0) {
            canvas.roundRectangle(x, y, w, h, r);
        } else {
            canvas.rectangle(x, y, w, h);
        }
    }

    /**
     * An arc's angle in degrees, counter-clockwise from three o'clock.
     */
    private float angle(String name, float otherwise) {
        String value = node.retrieveAttribute(name);
        // A missing attribute gives the default; text that is not a number makes Float.parseFloat
        // throw NumberFormatException.
        return value != null ? Float.parseFloat(value) : otherwise;
    }

    static void applyStroke(PdfContentByte canvas, Stroke s) {
        canvas.setLineWidth(s.thickness);
        canvas.setColorStroke(s.color);
        // Dash lengths scale with line width but never fall below 0.5, so hairlines still show
        // dashes; at 2pt, dashed is 6 on and 6 off.
        float t = Math.max(s.thickness, 0.5f);
        if ("dashed".equals(s.stroke)) {
            canvas.setLineDash(new float[]{3 * t, 3 * t}, 0);
        } else if ("dotted".equals(s.stroke)) {
            canvas.setLineDash(new float[]{t, t}, 0);
        } else if ("dashDot".equals(s.stroke)) {
            canvas.setLineDash(new float[]{3 * t, t, t, t}, 0);
        } else if ("dashDotDot".equals(s.stroke)) {
            canvas.setLineDash(new float[]{3 * t, t, t, t, t, t}, 0);
        } else {
            // solid; the 3D strokes (lowered, raised, etched, embossed) are drawn flat
            canvas.setLineDash(0);
        }
    }
}

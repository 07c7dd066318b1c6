package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

/**
 * <tt>xfa.layout</tt>: page numbers and counts from the flattener context, which holds the
 * numbers of the page being laid out or drawn, and node sizes and positions from the positioners.
 */
public class JsLayout extends JsNode {

    public JsLayout(FlattenerContext flattenerContext) {
        super("layoutPseudoModel");
        this.flattenerContext = flattenerContext;
        putOwn("name", "layout");
        defineFunctionProperties(new String[] { "page", "pageCount", "absPage", "absPageCount", "sheet",
                "sheetCount", "h", "w", "x", "y" }, JsLayout.class, PERMANENT);
    }

    public int page(Object node) {
        return number(flattenerContext.getCurrentPageNumber());
    }

    /**
     * @return the 0-based index of the current page in the document
     */
    public int absPage(Object node) {
        return Math.max(number(flattenerContext.getCurrentAbsPageNumber()) - 1, 0);
    }

    public int sheet(Object node) {
        return number(flattenerContext.getCurrentSheetNumber());
    }

    public int pageCount() {
        return number(flattenerContext.getPageCount());
    }

    public int absPageCount() {
        return number(flattenerContext.getSheetCount());
    }

    public int sheetCount() {
        return number(flattenerContext.getSheetCount());
    }

    public double h(Object node, Object unit, Object offset) {
        XFARectangle box = box(node);
        Float h = box != null ? box.getHeight() : null;
        return convert(h != null ? h : 0f, unit);
    }

    public double w(Object node, Object unit, Object offset) {
        XFARectangle box = box(node);
        Float w = box != null ? box.getWidth() : null;
        return convert(w != null ? w : 0f, unit);
    }

    public double x(Object node, Object unit, Object offset) {
        XFARectangle box = box(node);
        return box != null ? convert(box.getLlx(), unit) : 0;
    }

    /**
     * @return the distance of the node's top below the top of its content area
     */
    public double y(Object node, Object unit, Object offset) {
        XFARectangle box = box(node);
        return box != null ? convert(-box.getUry(), unit) : 0;
    }

    private static int number(Integer number) {
        return number != null ? number : 0;
    }

    private static XFARectangle box(Object node) {
        return node instanceof Positioner ? ((Positioner) node).getBBox() : null;
    }

    /**
     * Points into the unit: in (the default), cm, mm or pt.
     */
    private static double convert(float points, Object unit) {
        String u = unit instanceof CharSequence ? unit.toString() : "in";
        if ("pt".equals(u)) {
            return points;
        }
        double inches = points / 72.0;
        return "cm".equals(u) ? inches * 2.54 : "mm".equals(u) ? inches * 25.4 : inches;
    }
}

package com.itextpdf.tool.xml.xtra.xfa.positioner;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.tool.xml.xtra.xfa.XFAFlattener;
import com.itextpdf.tool.xml.xtra.xfa.element.BorderDrawer;
import com.itextpdf.tool.xml.xtra.xfa.element.BreakConditions;
import com.itextpdf.tool.xml.xtra.xfa.element.KeepConditions;
import com.itextpdf.tool.xml.xtra.xfa.element.OverflowConditions;
import com.itextpdf.tool.xml.xtra.xfa.element.PageArea;
import com.itextpdf.tool.xml.xtra.xfa.element.PageSet;
import com.itextpdf.tool.xml.xtra.xfa.element.PositionResult;
import com.itextpdf.tool.xml.xtra.xfa.element.TrailerLeaderElement;
import com.itextpdf.tool.xml.xtra.xfa.js.JsContainer;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.js.JsTree;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A form node laid out on the page. Each node has its own space: its outer box has its top left
 * corner at (0, 0) and y grows upwards, so content lies below 0. The transformation maps this
 * space into the parent's; children's boxes (getBBox) are given in this node's space.
 */
public abstract class Positioner extends JsContainer {

    protected XFATemplateTag template;
    protected DataTag data;
    protected Positioner parent;
    protected Document document;
    protected final List<Positioner> childElements = new ArrayList<Positioner>();
    /** The box inside the margins, in this node's space. */
    protected XFARectangle contentArea;
    protected AffineTransform transformation = new AffineTransform();
    protected boolean isEmpty;
    protected boolean isTagged;
    protected boolean isContentTagged;
    protected PdfName role;
    protected PdfContentByte canvas;
    protected PositionResult.State positionState;
    protected boolean layoutOutOfDate;
    protected KeepConditions keepConditions;
    protected OverflowConditions overflowConditions;
    protected BreakConditions breakConditions;
    public boolean buildNextInstance;
    /** Width set from outside (table columns); wins over the template's w. */
    protected Float forcedWidth;
    protected final float[] margins = new float[4];
    protected Float maxW;
    protected Float maxH;
    protected Float minH;
    private Float placeX;
    private Float placeY;
    private boolean layingOut;
    private float flowX;
    private float flowY;
    private float lineBottom;
    private float lineRight;
    private Integer startPageNumber;
    private Integer startAbsPageNumber;
    private boolean contentAreaOverflowed;

    public Positioner(XFATemplateTag template, DataTag data, FlattenerContext flattenerContext, JsNode parent) {
        super(template, parent);
        this.template = template;
        this.data = data;
        this.flattenerContext = flattenerContext;
        this.parent = parent instanceof Positioner ? (Positioner) parent : null;
        this.document = flattenerContext != null ? flattenerContext.getDocument() : null;
        FormNode keep = template.retrieveChild("keep");
        if (keep != null) {
            keepConditions = new KeepConditions(keep);
        }
        FormNode overflow = template.retrieveChild("overflow");
        FormNode brk = template.retrieveChild("break");
        String leader = overflow != null ? overflow.retrieveAttribute("leader") : brk != null ? brk.retrieveAttribute("overflowLeader") : null;
        String trailer = overflow != null ? overflow.retrieveAttribute("trailer") : brk != null ? brk.retrieveAttribute("overflowTrailer") : null;
        if (leader != null || trailer != null) {
            overflowConditions = new OverflowConditions(this, leader, trailer);
            if (overflowConditions.isEmpty()) {
                overflowConditions = null;
            }
        }
        String layout = template.getAttributes().get("layout");
        role = "row".equals(layout) ? PdfName.TR : PdfName.DIV;
        if ("row".equals(layout) && template.getChild("assist", "", false) != null) {
            String assistRole = template.getChild("assist", "", false).getAttributes().get("role");
            role = "TH".equals(assistRole) ? PdfName.THEAD : "TF".equals(assistRole) ? PdfName.TFOOT : role;
        }
        layoutOutOfDate = true;
    }

    // ---- tree ----

    @Override
    public void addChild(JsTree child) {
        if (child instanceof Positioner && !(child instanceof PageSet)) {
            childElements.add((Positioner) child);
            setLayoutOutOfDate(true);
        }
        super.addChild(child);
    }

    @Override
    public void removeChild(JsTree child) {
        super.removeChild(child);
        if (childElements.remove(child)) {
            setLayoutOutOfDate(true);
        }
    }

    public List<Positioner> getChildren() {
        return childElements;
    }

    @Override
    public Positioner getParent() {
        return parent;
    }

    public XFATemplateTag getTemplate() {
        return template;
    }

    public DataTag getData() {
        return data;
    }

    public void setData(DataTag data) {
        this.data = data;
    }

    /**
     * Scripts of a node built outside the form (a leader) resolve names from the given node.
     */
    public void setParentScope(Positioner parentScope) {
        setParentScope((Scriptable) parentScope);
    }

    // ---- attributes, presence ----

    /**
     * The script-visible value of a property when the node holds one, else the template attribute.
     */
    protected String getAttr(String name) {
        if (has(name, this)) {
            Object value = get(name, this);
            if (value == null || value == Scriptable.NOT_FOUND || value instanceof Undefined) {
                return null;
            }
            return value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
                    ? String.valueOf(((Number) value).longValue()) : value.toString();
        }
        return template.getAttributes().get(name);
    }

    public String getLayout() {
        String layout = getAttr("layout");
        return layout == null ? "position" : layout;
    }

    public String getPresence() {
        String presence = getAttr("presence");
        if (presence == null) {
            Object p = ScriptableObject.getProperty(this, "presence");
            presence = p instanceof String ? (String) p : "visible";
        }
        return presence;
    }

    /**
     * relevant lists view tokens ("print", "-print", "+screen"): a node left out of the view mode
     * counts as hidden.
     */
    protected boolean isRelevant() {
        String relevant = getAttr("relevant");
        XFAFlattener.ViewMode mode = flattenerContext != null ? flattenerContext.getViewMode() : null;
        if (relevant == null || mode == null || mode == XFAFlattener.ViewMode.ALL) {
            return true;
        }
        String view = mode == XFAFlattener.ViewMode.PRINT ? "print" : "screen";
        boolean hasPlus = false, plusMatches = false;
        for (String token : relevant.trim().split("\\s+")) {
            if (token.equals("-" + view)) {
                return false;
            }
            if (!token.startsWith("-")) {
                hasPlus = true;
                plusMatches |= token.replace("+", "").equals(view);
            }
        }
        return !hasPlus || plusMatches;
    }

    public boolean isVisible() {
        return "visible".equals(getPresence()) && isRelevant();
    }

    public boolean isInvisible() {
        return "invisible".equals(getPresence()) && isRelevant();
    }

    public boolean isHidden() {
        return "hidden".equals(getPresence()) || !isRelevant() && !isInactive();
    }

    public boolean isInactive() {
        return "inactive".equals(getPresence());
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean isContentTagged() {
        return isContentTagged;
    }

    public Object getRawValue() {
        return null;
    }

    public boolean supportLegacyPlusPrint() {
        return false;
    }

    // ---- events over the subtree ----

    @Override
    public void execEvent(String activity, String ref) {
        super.execEvent(activity, ref);
        for (Positioner child : new ArrayList<Positioner>(childElements)) {
            child.execEvent(activity, ref);
        }
    }

    @Override
    public Object execCalculate() {
        for (Positioner child : new ArrayList<Positioner>(childElements)) {
            child.execCalculate();
        }
        Object result = super.execCalculate();
        if (result != null) {
            applyCalculatedValue(result);
        }
        return result;
    }

    /**
     * Containers with a value take the result of their calculate scripts.
     */
    protected void applyCalculatedValue(Object result) {
    }

    @Override
    public void execValidate() {
        for (Positioner child : new ArrayList<Positioner>(childElements)) {
            child.execValidate();
        }
        super.execValidate();
    }

    // ---- measurements ----

    /**
     * An XFA measurement in pt: units in (the default), cm, mm, pt, mp (millipoints), pc, px.
     */
    public static Float measure(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim().toLowerCase();
        int i = v.length();
        while (i > 0 && Character.isLetter(v.charAt(i - 1))) {
            i--;
        }
        float number;
        try {
            number = Float.parseFloat(v.substring(0, i));
        } catch (NumberFormatException e) {
            return null;
        }
        String unit = v.substring(i);
        if (unit.equals("mm")) {
            return number * 72f / 25.4f;
        } else if (unit.equals("cm")) {
            return number * 72f / 2.54f;
        } else if (unit.equals("pt") || unit.equals("px")) {
            return number;
        } else if (unit.equals("mp")) {
            return number / 1000f;
        } else if (unit.equals("pc")) {
            return number * 12f;
        }
        return number * 72f;
    }

    protected Float measureAttr(String name) {
        return measure(getAttr(name));
    }

    /**
     * Margins from the margin element: left, top, right, bottom insets.
     */
    protected void initMargins() {
        System.arraycopy(getInsets(retrieveChild("margin")), 0, margins, 0, 4);
    }

    /**
     * The insets of a margin element (left, top, right, bottom) in pt, 0 where missing.
     */
    public static float[] getInsets(FormNode margin) {
        float[] m = new float[4];
        String[] names = {"leftInset", "topInset", "rightInset", "bottomInset"};
        for (int i = 0; i < 4; i++) {
            Float v = margin != null ? measure(margin.retrieveAttribute(names[i])) : null;
            m[i] = v != null ? v : 0f;
        }
        return m;
    }

    public void applyMargins(XFARectangle rect) {
        inset(rect, margins);
    }

    /**
     * Moves the edges of the rectangle inwards by left, top, right and bottom of m.
     */
    protected static void inset(XFARectangle rect, float[] m) {
        rect.setLlx(rect.getLlx() + m[0]);
        rect.setUry(rect.getUry() - m[1]);
        if (rect.getWidth() != null) {
            rect.setWidth(Math.max(0f, rect.getWidth() - m[0] - m[2]));
        }
        if (rect.getHeight() != null) {
            rect.setHeight(Math.max(0f, rect.getHeight() - m[1] - m[3]));
        }
    }

    public void unapplyMargins(XFARectangle rect) {
        rect.setLlx(rect.getLlx() - margins[0]);
        rect.setUry(rect.getUry() + margins[1]);
        if (rect.getWidth() != null) {
            rect.setWidth(rect.getWidth() + margins[0] + margins[2]);
        }
        if (rect.getHeight() != null) {
            rect.setHeight(rect.getHeight() + margins[1] + margins[3]);
        }
    }

    protected float getBottomInset() {
        return margins[3];
    }

    // ---- layout ----

    public void place() {
        place(null, null);
    }

    /**
     * Lays the node out and puts its outer top left corner at (x, y) of the parent's space, or
     * where the parent's layout puts it when they are null.
     */
    public void place(Float x, Float y) {
        transformation = new AffineTransform();
        initContentArea(x, y);
        applyMargins(contentArea);
        initLayout();
        adjustLayout();
        layoutOutOfDate = false;
    }

    /**
     * Starts the outer box at (0, 0) with the template's size (null where it grows); x and y, when
     * given, fix where the node goes in its parent.
     */
    protected void initContentArea(Float x, Float y) {
        if (x != null) {
            placeX = x;
        }
        if (y != null) {
            placeY = y;
        }
        initMargins();
        Float w = forcedWidth != null ? forcedWidth : measureAttr("w");
        Float h = measureAttr("h");
        Float minW = measureAttr("minW");
        maxW = measureAttr("maxW");
        minH = measureAttr("minH");
        maxH = measureAttr("maxH");
        contentArea = new XFARectangle(0f, 0f, w, h);
        contentArea.setMinW(minW);
        layingOut = true;
        flowX = margins[0];
        flowY = -margins[1];
        lineBottom = flowY;
        lineRight = 0;
    }

    protected void initLayout() {
        if ("row".equals(getLayout()) && parent != null && "table".equals(parent.getLayout())) {
            new TableLayoutManager(parent).preprocessHorizontalCellLayout(this);
        }
    }

    /**
     * Grows the box to its content within minW/maxW and minH/maxH, aligns the children and moves
     * the node to its place in the parent.
     */
    protected void adjustLayout() {
        adjustContentArea();
        limitSize();
        applyAlignment();
        layingOut = false;
        positionInParent();
    }

    protected void adjustContentArea() {
    }

    protected void limitSize() {
        Float w = contentArea.getWidth(), h = contentArea.getHeight();
        float hm = margins[1] + margins[3];
        if (h != null && minH != null && h + hm < minH) {
            contentArea.setHeight(minH - hm);
        }
        if (h != null && maxH != null && h + hm > maxH) {
            contentArea.setHeight(maxH - hm);
        }
        if (w != null && maxW != null && w + margins[0] + margins[2] > maxW) {
            contentArea.setWidth(maxW - margins[0] - margins[2]);
        }
    }

    protected void applyAlignment() {
    }

    protected void adjustContentAreaHeight(float newHeight) {
        contentArea.setHeight(Math.max(0f, newHeight - margins[1] - margins[3]));
    }

    /**
     * Moves the remaining part of the node so that its top lies at ury of the parent's space.
     */
    protected void adjustContentAreaUry(float ury) {
        XFARectangle bbox = getBBox();
        float delta = bbox.getUry() - ury;
        if (delta > 0 && contentArea.getHeight() != null) {
            contentArea.setUry(contentArea.getUry() - delta);
            contentArea.setHeight(Math.max(0f, contentArea.getHeight() - delta));
        }
    }

    private void positionInParent() {
        XFARectangle outer = getOuterRect();
        float w = outer.getWidth() != null ? outer.getWidth() : 0f;
        float h = outer.getHeight() != null ? outer.getHeight() : 0f;
        float[] xy;
        if (placeX != null || placeY != null) {
            xy = new float[] {placeX != null ? placeX : 0f, placeY != null ? placeY : 0f};
        } else if (parent != null && parent.layingOut) {
            xy = parent.nextChildPosition(this, w, h);
        } else if (parent == null) {
            xy = new float[] {0f, 0f};
        } else {
            return; // keeps the place it had
        }
        transformation = AffineTransform.getTranslateInstance(xy[0], xy[1]);
    }

    /**
     * Where the parent's layout puts the next child of outer size w by h (top left corner).
     */
    protected float[] nextChildPosition(Positioner child, float w, float h) {
        String layout = getLayout();
        Float width = contentArea.getWidth();
        float left = margins[0];
        if ("tb".equals(layout) || "table".equals(layout)) {
            float[] xy = {left, flowY};
            flowY -= h;
            return xy;
        } else if ("lr-tb".equals(layout) || "rl-tb".equals(layout) || "row".equals(layout)) {
            boolean rl = "rl-tb".equals(layout);
            float used = rl ? lineRight : flowX - left;
            if (!"row".equals(layout) && width != null && used > 0 && XFAUtil.gt(used + w, width)) {
                flowY = lineBottom;
                flowX = left;
                lineRight = 0;
                used = 0;
            }
            float x = rl && width != null ? left + width - used - w : flowX;
            if (rl) {
                lineRight += w;
            } else {
                flowX += w;
            }
            lineBottom = Math.min(lineBottom, flowY - h);
            return new float[] {x, flowY};
        }
        Float x = child.measureAttr("x"), y = child.measureAttr("y");
        float px = left + (x != null ? x : 0f), py = -margins[1] - (y != null ? y : 0f);
        String anchor = child.getAttr("anchorType");
        if (anchor != null) {
            if (anchor.endsWith("Center")) {
                px -= w / 2;
            } else if (anchor.endsWith("Right")) {
                px -= w;
            }
            if (anchor.startsWith("middle")) {
                py += h / 2;
            } else if (anchor.startsWith("bottom")) {
                py += h;
            }
        }
        return new float[] {px, py};
    }

    public void relayout(boolean isForced) {
        if (layoutOutOfDate || isForced) {
            place(null, null);
        }
        layoutOutOfDate = false;
    }

    /**
     * A script changing presence, size or place asks for a new layout.
     */
    @Override
    protected void putCallback(String name, Object value) {
        super.putCallback(name, value);
        if ("presence".equals(name) || "x".equals(name) || "y".equals(name) || "w".equals(name) || "h".equals(name)
                || "rawValue".equals(name)) {
            setLayoutOutOfDate(true);
        }
    }

    public boolean isLayoutOutOfDate() {
        return layoutOutOfDate;
    }

    /**
     * Marks this node and its ancestors for a new layout.
     */
    public void setLayoutOutOfDate(boolean layoutOutOfDate) {
        this.layoutOutOfDate = layoutOutOfDate;
        if (layoutOutOfDate && parent != null && !parent.layoutOutOfDate) {
            parent.setLayoutOutOfDate(true);
        }
    }

    // ---- geometry ----

    /**
     * The box with margins in this node's space; empty at the origin for a node never laid out
     * (hidden).
     */
    protected XFARectangle getOuterRect() {
        if (contentArea == null) {
            return new XFARectangle(0f, 0f, 0f, 0f);
        }
        XFARectangle rect = contentArea.clone();
        unapplyMargins(rect);
        return rect;
    }

    /**
     * The outer box in the parent's space.
     */
    public XFARectangle getBBox() {
        XFARectangle rect = getOuterRect();
        applyTransformationToRectangle(rect);
        return rect;
    }

    public XFARectangle getAbsoluteBbox() {
        return getAbsoluteBbox(false);
    }

    /**
     * The outer box on the page, or in the form root's space when withoutRoot is set.
     */
    public XFARectangle getAbsoluteBbox(boolean withoutRoot) {
        XFARectangle rect = getBBox();
        for (Positioner p = parent; p != null; p = p.parent) {
            if (withoutRoot && p.parent == null) {
                break;
            }
            p.applyTransformationToRectangle(rect);
        }
        return rect;
    }

    public void applyTransformationToRectangle(XFARectangle rect) {
        applyTransformationToRectangle(rect, false);
    }

    /**
     * Maps the rectangle from this node's space to the parent's, or back when inverse is set.
     * Only translations are applied.
     */
    public void applyTransformationToRectangle(XFARectangle rect, boolean inverse) {
        float dx = (float) transformation.getTranslateX(), dy = (float) transformation.getTranslateY();
        if (inverse) {
            dx = -dx;
            dy = -dy;
        }
        if (rect.getLlx() != null) {
            rect.setLlx(rect.getLlx() + dx);
        }
        if (rect.getUry() != null) {
            rect.setUry(rect.getUry() + dy);
        }
    }

    public void applyTranslation(float dx, float dy) {
        transformation.preConcatenate(AffineTransform.getTranslateInstance(dx, dy));
    }

    public void move(float dx, float dy) {
        applyTranslation(dx, dy);
    }

    public AffineTransform getTransformation() {
        return transformation;
    }

    public void setTransformation(AffineTransform transformation) {
        this.transformation = transformation;
    }

    // ---- drawing ----

    public PdfContentByte getCanvas() {
        return canvas;
    }

    public void setCanvas(PdfContentByte canvas) {
        this.canvas = canvas;
    }

    protected void savePosState(PdfContentByte canvas) {
        canvas.saveState();
        canvas.concatCTM(transformation);
    }

    protected void restorePosState(PdfContentByte canvas) {
        canvas.restoreState();
    }

    private BorderDrawer getBorderDrawer() {
        FormNode border = retrieveChild("border");
        border = border != null ? border : template.retrieveChild("border");
        if (border == null || "hidden".equals(border.retrieveAttribute("presence"))) {
            return null;
        }
        BorderDrawer drawer = new BorderDrawer(border);
        return drawer.isEmpty() ? null : drawer;
    }

    public boolean isBackgroundOrBorderExist() {
        return getBorderDrawer() != null;
    }

    /**
     * Draws the node's border and fill in the parent's space, cut to the bounding box.
     */
    protected void drawBorder(PdfContentByte canvas, XFARectangle boundingBox) {
        BorderDrawer drawer = getBorderDrawer();
        if (drawer == null || contentArea == null || contentArea.getWidth() == null || contentArea.getHeight() == null) {
            return;
        }
        XFARectangle rec = getBBox();
        if (boundingBox != null && boundingBox.getUry() != null && boundingBox.getHeight() != null) {
            float ury = Math.min(rec.getUry(), boundingBox.getUry());
            float lly = Math.max(rec.getLly(), boundingBox.getLly());
            if (lly >= ury) {
                return;
            }
            rec.setUry(ury);
            rec.setHeight(ury - lly);
        }
        drawer.draw(canvas, rec);
    }

    /**
     * Draws the node into the bounding box (the part of the parent's space the current content
     * area shows) and returns the node where layout has to go on in the next content area, or null.
     */
    public abstract Positioner position(PdfContentByte canvas, XFARectangle parentBoundingBox, PageArea pageArea,
            boolean breakable, float bottomMargin) throws DocumentException, IOException;

    /**
     * Checks, without drawing, whether the node has to move on to the next content area.
     */
    public Positioner checkOverflowing(XFARectangle parentBoundingBox, PageArea pageArea, boolean breakable, float bottomMargin) {
        if (parentBoundingBox == null || parentBoundingBox.getHeight() == null || isCurrentPageContentAreaOverflowed(pageArea)) {
            return null;
        }
        return doesNotFitContentArea(bottomMargin, parentBoundingBox.getLly()) ? this : null;
    }

    /**
     * The node's bottom, with the bottom margin below it, lies under the area's bottom while its
     * top lies inside the area.
     */
    protected boolean doesNotFitContentArea(float bottomMargin, float contentAreaBottom) {
        XFARectangle bbox = getBBox();
        if (bbox.getHeight() == null) {
            return false;
        }
        return XFAUtil.lt(bbox.getLly() - bottomMargin, contentAreaBottom + getTrailerReserve());
    }

    /**
     * Room kept at the foot of the area for the overflow trailer of an ancestor, once measured.
     */
    protected float getTrailerReserve() {
        for (Positioner p = parent; p != null; p = p.parent) {
            TrailerLeaderElement trailer = p.overflowConditions != null ? p.overflowConditions.getCurrentTrailer() : null;
            if (trailer != null && trailer.getBoundingBox() != null && trailer.getBoundingBox().getHeight() != null) {
                return trailer.getBoundingBox().getHeight();
            }
        }
        return 0f;
    }

    /**
     * Whether the node may be split across content areas.
     */
    public abstract boolean isBreakable();

    public Positioner findNextBreakableElement() {
        return this;
    }

    public KeepConditions getKeepConditions() {
        return keepConditions;
    }

    /**
     * The overflow leader and trailer of this node or of the nearest ancestor that has them.
     */
    public OverflowConditions getOverflowConditions() {
        return overflowConditions != null ? overflowConditions : parent != null ? parent.getOverflowConditions() : null;
    }

    public BreakConditions getBreakConditions() {
        return breakConditions;
    }

    public void setBreakConditions(BreakConditions breakConditions) {
        this.breakConditions = breakConditions;
    }

    public PositionResult.State getPositionState() {
        return positionState;
    }

    public void addOverflowedPageContentArea(PageArea pageArea) {
        contentAreaOverflowed = true;
    }

    /**
     * True once the node has been moved on to a later content area: it is not moved again for
     * not fitting.
     */
    public boolean isCurrentPageContentAreaOverflowed(PageArea pageArea) {
        return contentAreaOverflowed;
    }

    public void clearOverflowedPageContentAreas() {
        contentAreaOverflowed = false;
    }

    // ---- page numbers ----

    protected void updatePageNumbers() {
        if (flattenerContext == null) {
            return;
        }
        if (startPageNumber == null) {
            startPageNumber = flattenerContext.getCurrentPageNumber();
            startAbsPageNumber = flattenerContext.getCurrentAbsPageNumber();
        }
    }

    public void setStartPageNumber(Integer startPageNumber) {
        this.startPageNumber = startPageNumber;
    }

    public void setStartAbsPageNumber(Integer startAbsPageNumber) {
        this.startAbsPageNumber = startAbsPageNumber;
    }

    // ---- sorting ----

    /**
     * Positioned children in reading order: top to bottom, then left to right.
     */
    public static class PositionedLayoutComparator implements Comparator<Positioner> {
        @Override
        public int compare(Positioner a, Positioner b) {
            XFARectangle ra = a.getBBox(), rb = b.getBBox();
            if (!XFAUtil.equal(ra.getUry(), rb.getUry())) {
                return ra.getUry() > rb.getUry() ? -1 : 1;
            }
            return Float.compare(ra.getLlx(), rb.getLlx());
        }
    }

    /**
     * Cells of a row from left to right.
     */
    public static class RowLayoutComparator implements Comparator<Positioner> {
        @Override
        public int compare(Positioner a, Positioner b) {
            return Float.compare(a.getBBox().getLlx(), b.getBBox().getLlx());
        }
    }
}

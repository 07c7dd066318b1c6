/*
 * Lays out and draws a single valued node. The value comes lazily from the template default, from
 * scripts or from data, and is turned into text through the picture and the locale. It is shown by
 * up to three elements: a caption, a widget built from the ui child, and a text element.
 * createElements builds these elements, and layoutElements splits the content area among them by
 * caption placement and reserve. adjustContentArea grows open sizes to the content and runs that
 * split again. position then draws the node either whole or, when it is breakable with an open
 * height, part by part across content areas, keeping its state between calls.
 */
package com.itextpdf.tool.xml.xtra.xfa.positioner;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.tool.xml.xtra.xfa.element.ButtonElement;
import com.itextpdf.tool.xml.xtra.xfa.element.CheckButtonElement;
import com.itextpdf.tool.xml.xtra.xfa.element.Element;
import com.itextpdf.tool.xml.xtra.xfa.element.NumericEditElement;
import com.itextpdf.tool.xml.xtra.xfa.element.PageArea;
import com.itextpdf.tool.xml.xtra.xfa.element.PasswordEditElement;
import com.itextpdf.tool.xml.xtra.xfa.element.PositionResult;
import com.itextpdf.tool.xml.xtra.xfa.element.TextEditElement;
import com.itextpdf.tool.xml.xtra.xfa.element.TextElement;
import com.itextpdf.tool.xml.xtra.xfa.element.UiElement;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.PdfCanvasForInvisibleElements;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A field or draw: an optional caption in its reserve, the widget from the ui element and the
 * value shown through the picture format. Width and height grow to the content where the template
 * leaves them open.
 */
public abstract class ContentPositioner extends Positioner {

    /**
     * Widget, value and caption elements, rebuilt by createElements whenever the node is laid out
     * or drawn afresh; contentElement is null when the widget shows no text.
     */
    protected UiElement uiElement;
    protected Element contentElement;
    protected TextElement captionElement;
    /**
     * One-shot picture for parsing the next string passed to setRawValue; that call clears it
     * whatever the value is.
     */
    protected String inputParsingPattern;
    /**
     * Guards the lazy load of the template default so it runs at most once.
     */
    private boolean valuesInitialized;
    /**
     * Set after a split draw: the elements still hold the text left over, so the next position
     * call draws on from them instead of rebuilding, and skips the caption.
     */
    private boolean continuing;
    /**
     * Parts of the content area for caption, widget and text, recomputed by layoutElements; null
     * before the first layout.
     */
    private XFARectangle captionRect;
    private XFARectangle widgetRect;
    private XFARectangle textRect;

    public ContentPositioner(XFATemplateTag template, DataTag data, FlattenerContext flattenerContext, JsNode parent) {
        super(template, data, flattenerContext, parent);
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Only a read on this object itself, not one reaching it through a prototype chain, loads
        // the default first, so scripts see the template value.
        if ("rawValue".equals(name) && this == start) {
            ensureValues();
        }
        return super.get(name, start);
    }

    private void ensureValues() {
        if (!valuesInitialized && template != null) {
            // Set before initValues, because initValues calls setRawValue, which calls back here;
            // without it the load would recurse.
            valuesInitialized = true;
            initValues();
        }
    }

    /**
     * The default value from the template's value element.
     */
    public void initValues() {
        // Only the first child of value counts. Rich text wins over exData children, which are
        // kept as a list; an image gives no value, and empty text becomes null.
        FormNode valueNode = template.retrieveChild("value");
        if (valueNode != null && !valueNode.retrieveChildren().isEmpty()) {
            FormNode first = valueNode.retrieveChildren().get(0);
            if (first instanceof XFATemplateTag) {
                XFATemplateTag valueTag = (XFATemplateTag) first;
                if (valueTag.getRichText() != null && !valueTag.getRichText().isEmpty()) {
                    setRawValue(valueTag.getRichText());
                } else if ("exData".equals(valueTag.getName()) && !valueTag.getChildren().isEmpty()) {
                    setRawValue(valueTag.getChildren());
                } else if (!"image".equals(valueTag.getName())) {
                    String text = valueTag.getText();
                    setRawValue(text == null || text.isEmpty() ? null : text);
                }
            }
        }
    }

    @Override
    public Object getRawValue() {
        ensureValues();
        // Goes through the script property, so a value set by a script or by put is what comes
        // back; a missing or undefined property reads as null.
        Object value = ScriptableObject.getProperty(this, "rawValue");
        return value == Scriptable.NOT_FOUND || value instanceof Undefined ? null : value;
    }

    /**
     * Sets the value; a value just read from data is first parsed with the data's picture.
     */
    public void setRawValue(Object value) {
        // Loads the default first; otherwise a later read would load it over the value set here.
        ensureValues();
        if (inputParsingPattern != null && value instanceof String) {
            String parsed = flattenerContext.getFormatResolver().parse((String) value, inputParsingPattern, getLocaleName());
            // A string the resolver cannot parse is kept as given.
            value = parsed != null ? parsed : value;
        }
        inputParsingPattern = null;
        put("rawValue", this, value);
    }

    @Override
    protected void applyCalculatedValue(Object result) {
        setRawValue(result);
    }

    /**
     * The locale of the node or of the nearest ancestor that names one.
     */
    protected String getLocaleName() {
        // Walks the parent chain; when no node up to the root names a locale, the result is null,
        // and that null is passed on to the format resolver.
        for (Positioner p = this; p != null; p = p.parent) {
            String locale = p.template.retrieveAttribute("locale");
            if (locale != null && !locale.isEmpty()) {
                return locale;
            }
        }
        return null;
    }

    /**
     * Plain text of a value: numbers without exponent or needless zeros.
     */
    protected static String canonical(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // BigDecimal cannot hold NaN or infinity, so these show as empty text.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return "";
            }
            // Rounds to 8 decimals, drops trailing zeros and avoids exponents: 0.1 (stored as
            // 0.1000000000000000055…) gives 0.1, 100.0 gives 100, 2.50 gives 2.5.
            return new BigDecimal(d).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    protected String getPicture() {
        FormNode format = template.retrieveChild("format");
        FormNode picture = format != null ? format.retrieveChild("picture") : null;
        if (picture instanceof XFATemplateTag) {
            String text = ((XFATemplateTag) picture).getText();
            // A blank picture counts as none; the text is trimmed before use.
            return text == null || text.trim().isEmpty() ? null : text.trim();
        }
        return null;
    }

    @Override
    public Object getFormattedValue() {
        Object raw = getRawValue();
        // A list of exData children is passed through unformatted and drawn as rich content by the
        // text element.
        if (raw instanceof List) {
            return raw;
        }
        String value = canonical(raw);
        String picture = getPicture();
        // Empty values and nodes without a picture show the canonical text unformatted.
        if (picture == null || value.isEmpty()) {
            return value;
        }
        return flattenerContext.getFormatResolver().format(value, picture, getLocaleName());
    }

    // ---- elements ----

    protected FormNode getUiChild() {
        FormNode ui = retrieveChild("ui");
        if (ui != null) {
            for (FormNode child : ui.retrieveChildren()) {
                // picture and extras under ui are not widgets; the first other child decides the
                // widget type.
                if (!"picture".equals(child.retrieveTagName()) && !"extras".equals(child.retrieveTagName())) {
                    return child;
                }
            }
        }
        return null;
    }

    protected UiElement createUiElement(FormNode uiChild, XFARectangle rect) {
        String name = uiChild.retrieveTagName();
        if ("numericEdit".equals(name)) {
            return new NumericEditElement(uiChild, rect, document);
        } else if ("passwordEdit".equals(name)) {
            return new PasswordEditElement(uiChild, rect, document);
        } else if ("checkButton".equals(name)) {
            return new CheckButtonElement(uiChild, rect, document, this);
        } else if ("button".equals(name)) {
            return new ButtonElement(uiChild, rect, document, this);
        } else if ("textEdit".equals(name) || "dateTimeEdit".equals(name) || "choiceList".equals(name) || "defaultUi".equals(name)) {
            // dateTimeEdit, choiceList and defaultUi are drawn as text edits; any other unknown
            // name gets the base UiElement.
            return new TextEditElement(uiChild, rect, document, this);
        }
        return new UiElement(uiChild, rect, document, this);
    }

    protected TextElement createTextContentElement() {
        // Passes textRect, so layoutElements must have run before this.
        Object value = getFormattedValue();
        if (value instanceof List) {
            return new TextElement(template, this, textRect, document, (List<?>) value, flattenerContext);
        }
        return new TextElement(template, this, textRect, document, (String) value, flattenerContext);
    }

    protected TextElement createChoiceListTextContentElement(FormNode uiElementTag, XFARectangle textElementRect) {
        return createTextContentElement();
    }

    protected XFARectangle getTextArea() {
        // Before the first layout textRect is null, so the area is derived from contentArea, less
        // the caption reserve but without widget margins.
        return textRect != null ? textRect : getElementArea(contentArea);
    }

    /**
     * The part of the area left for the value: without the caption reserve and the widget's
     * margins.
     */
    protected XFARectangle getElementArea(XFARectangle area) {
        // A reserve is counted only when a caption element exists.
        return getElementArea(area, captionElement != null ? getCaptionReserve() : 0f);
    }

    private XFARectangle getElementArea(XFARectangle area, float reserve) {
        // Works on a clone, so contentArea is left as it is. A width or height that is still open
        // (null) stays null, and Math.max keeps a reserve larger than the box from giving a
        // negative size.
        XFARectangle rect = area.clone();
        String placement = getCaptionPlacement();
        // Example: an area at llx 0, ury 0, 200 wide, with a 50 pt left reserve becomes llx 50 and
        // 150 wide; with top placement, ury drops to -50 and 50 comes off the height, since y
        // grows upwards.
        if ("right".equals(placement)) {
            if (rect.getWidth() != null) {
                rect.setWidth(Math.max(0f, rect.getWidth() - reserve));
            }
        } else if ("top".equals(placement)) {
            rect.setUry(rect.getUry() - reserve);
            if (rect.getHeight() != null) {
                rect.setHeight(Math.max(0f, rect.getHeight() - reserve));
            }
        } else if ("bottom".equals(placement)) {
            if (rect.getHeight() != null) {
                rect.setHeight(Math.max(0f, rect.getHeight() - reserve));
            }
        } else if (!"inline".equals(placement)) {
            rect.setLlx(rect.getLlx() + reserve);
            if (rect.getWidth() != null) {
                rect.setWidth(Math.max(0f, rect.getWidth() - reserve));
            }
        }
        return rect;
    }

    private String getCaptionPlacement() {
        FormNode caption = retrieveChild("caption");
        String placement = caption != null ? caption.retrieveAttribute("placement") : null;
        // A missing caption or placement attribute means left.
        return placement == null ? "left" : placement;
    }

    /**
     * The reserve attribute, else what the caption text needs.
     */
    private float getCaptionReserve() {
        FormNode caption = retrieveChild("caption");
        Float reserve = caption != null ? measure(caption.retrieveAttribute("reserve")) : null;
        // A negative or unreadable reserve counts as missing, and the reserve is measured from the
        // caption.
        if (reserve != null && reserve >= 0) {
            return reserve;
        }
        // Called only with captionElement set. Top and bottom captions need their wrapped height
        // at the full width, side captions their width plus a 3 pt gap, and inline ones nothing.
        String placement = getCaptionPlacement();
        if ("top".equals(placement) || "bottom".equals(placement)) {
            return captionElement.getContentHeight(contentArea.getWidth());
        }
        return "inline".equals(placement) ? 0f : captionElement.getContentWidth() + 3f;
    }

    private void createCaption() {
        // Cleared first so that a caption which has since become hidden, or has lost its text, is
        // not kept from the last build.
        captionElement = null;
        FormNode caption = template.retrieveChild("caption");
        // Hidden and invisible captions get no element, and so no reserve.
        if (caption instanceof XFATemplateTag && !"hidden".equals(caption.retrieveAttribute("presence"))
                && !"invisible".equals(caption.retrieveAttribute("presence"))) {
            FormNode value = caption.retrieveChild("value");
            FormNode first = value != null && !value.retrieveChildren().isEmpty() ? value.retrieveChildren().get(0) : null;
            if (first instanceof XFATemplateTag) {
                XFATemplateTag valueTag = (XFATemplateTag) first;
                if (valueTag.getRichText() != null && !valueTag.getRichText().isEmpty()) {
                    // Rich text is preferred to plain text; a caption value with neither gives no
                    // caption. The rectangle is set later by layoutElements.
                    captionElement = new TextElement(caption, this, null, document, valueTag.getRichText(), flattenerContext);
                } else if (valueTag.getText() != null && !valueTag.getText().isEmpty()) {
                    captionElement = new TextElement(caption, this, null, document, valueTag.getText(), flattenerContext);
                }
            }
        }
    }

    /**
     * Builds caption, widget and value elements for the current value and lays them out in the
     * content area.
     */
    protected void createElements() {
        // Order matters: the caption must exist before layout measures its reserve, the widget
        // before layout reads its margins, and the text element after layout so it is built with
        // the new textRect.
        createCaption();
        FormNode uiChild = getUiChild();
        uiElement = uiChild != null ? createUiElement(uiChild, null) : null;
        layoutElements();
        // A widget that shows no text, as the widget type decides, gets no value element.
        if (uiElement != null && !uiElement.showsText()) {
            contentElement = null;
        } else if (uiChild != null && "choiceList".equals(uiChild.retrieveTagName())) {
            contentElement = createChoiceListTextContentElement(uiChild, textRect);
        } else {
            contentElement = createTextContentElement();
        }
    }

    /**
     * Computes all three rectangles from contentArea: the widget area first, then the caption
     * strip cut from the full area, then the text area inset by the widget's margins.
     */
    private void layoutElements() {
        XFARectangle area = contentArea;
        float reserve = captionElement != null ? getCaptionReserve() : 0f;
        widgetRect = getElementArea(area, reserve);
        if (captionElement != null) {
            String placement = getCaptionPlacement();
            captionRect = area.clone();
            // Right and bottom strips need a known width or height to find the far edge; while
            // that size is open, the caption keeps the whole area, as an inline caption does.
            if ("right".equals(placement) && area.getWidth() != null) {
                captionRect.setLlx(area.getLlx() + area.getWidth() - reserve);
                captionRect.setWidth(reserve);
            } else if ("top".equals(placement)) {
                captionRect.setHeight(reserve);
            } else if ("bottom".equals(placement) && area.getHeight() != null) {
                // Bottom strip: its top sits one reserve above the area's bottom, which is ury
                // minus height.
                captionRect.setUry(area.getUry() - area.getHeight() + reserve);
                captionRect.setHeight(reserve);
            } else if (!"inline".equals(placement)) {
                captionRect.setWidth(reserve);
            }
            captionElement.setElementRec(captionRect);
        }
        textRect = widgetRect.clone();
        if (uiElement != null) {
            uiElement.setElementRec(widgetRect);
            // Example: a widget area at llx 50, 150 wide, with widget margins of 2 on each side
            // gives text at llx 52, 146 wide.
            inset(textRect, uiElement.getMargins());
        }
        // Keeps an existing text element in step with the new text area after a resize.
        if (contentElement instanceof TextElement) {
            ((TextElement) contentElement).setElementRec(textRect);
        }
    }

    // ---- layout ----

    @Override
    protected void initLayout() {
        // The superclass may first fit a table row's cells; then the elements are built from the
        // value as it is now.
        super.initLayout();
        createElements();
    }

    /**
     * Open width takes the text's width plus caption and widget margins, open height the text's
     * height at that width; minW and minH are the least, maxW and maxH the most.
     */
    @Override
    protected void adjustContentArea() {
        Float minW = contentArea.getMinW();
        // margins holds left, top, right, bottom, so hm is the vertical sum and wm the horizontal
        // sum; min and max are outer sizes, while the content area lies inside the margins.
        float hm = margins[1] + margins[3], wm = margins[0] + margins[2];
        TextElement text = contentElement instanceof TextElement ? (TextElement) contentElement : null;
        float[] ui = uiElement != null ? uiElement.getMargins() : new float[4];
        String placement = getCaptionPlacement();
        boolean sideCaption = captionElement != null && !"top".equals(placement) && !"bottom".equals(placement);
        // Width is fixed first and the parts laid out again, because the text height below depends
        // on the width the text wraps in.
        if (contentArea.getWidth() == null) {
            // Example: text 100 wide, widget margins 2 and 2, a left caption reserve of 40: w is
            // 144; with maxW 120 and margins 5 and 5, it is cut to 110.
            float w = (text != null ? text.getContentWidth() : 0f) + ui[0] + ui[2] + (sideCaption ? getCaptionReserve() : 0f);
            contentArea.setWidth(clamp(w, minW, maxW, wm));
            layoutElements();
        }
        if (contentArea.getHeight() == null) {
            float h = (text != null ? text.getContentHeight(textRect.getWidth()) : 0f) + ui[1] + ui[3];
            if (captionElement != null) {
                // A side caption sits beside the value, so the taller of the two wins; a top or
                // bottom caption adds its reserve.
                h = sideCaption ? Math.max(h, captionElement.getContentHeight(captionRect.getWidth())) : h + getCaptionReserve();
            }
            contentArea.setHeight(clamp(h, minH, maxH, hm));
            layoutElements();
        }
    }

    /**
     * The value within min and max (either may be null), both less the margins.
     */
    private static float clamp(float value, Float min, Float max, float margins) {
        if (min != null) {
            value = Math.max(value, min - margins);
        }
        // min is applied before max, so when min exceeds max the max wins: value 50, min 100, max
        // 80 and margins 0 give 80.
        return max != null ? Math.min(value, max - margins) : value;
    }

    @Override
    protected void adjustContentAreaHeight(float newHeight) {
        super.adjustContentAreaHeight(newHeight);
        // Caption, widget and text rectangles follow the new height.
        layoutElements();
    }

    // ---- drawing ----

    /**
     * Draws the node. One that does not fit moves whole to the next content area, unless it is
     * breakable with an open height and its text can be cut: then the lines that fit are drawn and
     * the rest goes on in the next area.
     */
    @Override
    public Positioner position(PdfContentByte canvas, XFARectangle parentBoundingBox, PageArea pageArea,
            boolean breakable, float bottomMargin) throws DocumentException, IOException {
        // Hidden and inactive nodes draw nothing and leave nothing to continue.
        if (isHidden() || isInactive()) {
            return null;
        }
        if (positionState == PositionResult.State.FULL_CONTENT) {
            // drawn already; what is left in this area is the rest of its border
            drawBorder(canvas, parentBoundingBox);
            return null;
        }
        if (!continuing) {
            // A continuing node keeps its elements, which hold the text not yet drawn; otherwise
            // they are rebuilt from the current value.
            createElements();
        }
        // Only text can be cut, and only when no fixed h attribute is set; a fixed-height node is
        // always drawn or moved whole.
        boolean splittable = isBreakable() && measureAttr("h") == null && contentElement instanceof TextElement;
        XFARectangle local = null;
        if (parentBoundingBox != null && parentBoundingBox.getHeight() != null) {
            // local is the area's box in this node's space, which the elements draw and measure
            // against.
            local = parentBoundingBox.clone();
            applyTransformationToRectangle(local, true);
            // A node whose top is not below the area's top is drawn here even when it overflows;
            // only a node further down can move on.
            boolean atTop = !XFAUtil.lt(getBBox().getUry(), parentBoundingBox.getUry());
            if (!atTop && checkOverflowing(parentBoundingBox, pageArea, breakable, bottomMargin) != null
                    && !(splittable && contentElement.simulatePosition(local, true).getState() == PositionResult.State.CONTENT_PART)) {
                // The node moves whole when it overflows, unless it is splittable and the
                // simulation shows part of its text fits here; the caller takes the returned node
                // to the next area.
                positionState = PositionResult.State.NO_CONTENT;
                return this;
            }
        }
        if (isInvisible() && !(canvas instanceof PdfCanvasForInvisibleElements)) {
            // Invisible nodes go through the same drawing steps on a PdfCanvasForInvisibleElements
            // instead of the given canvas.
            canvas = new PdfCanvasForInvisibleElements(flattenerContext);
        }
        flattenerContext.setCurrentNode(this);
        // The border is drawn in the parent's space before savePosState applies this node's
        // translation; the elements after it are drawn in the node's own space.
        drawBorder(canvas, parentBoundingBox);
        savePosState(canvas);
        if (captionElement != null && !continuing) {
            // On a continuation the caption was already drawn in the earlier area.
            captionElement.draw(canvas, null);
        }
        if (uiElement != null) {
            uiElement.draw(canvas, local);
        }
        // Without local the text element draws everything; with it, only the lines that fit.
        PositionResult.State state = contentElement != null
                ? contentElement.draw(canvas, splittable ? local : null) : PositionResult.State.FULL_CONTENT;
        restorePosState(canvas);
        updatePageNumbers();
        // Continuing needs local, since the bottom of the parent box becomes the new top; without
        // a parent box a partial result is taken as finished.
        continuing = state == PositionResult.State.CONTENT_PART && local != null;
        positionState = continuing ? state : PositionResult.State.FULL_CONTENT;
        if (continuing) {
            // Cuts off the drawn part: the top moves down to the area's bottom, and the elements
            // are fitted to what remains before the node is returned for the next area.
            adjustContentAreaUry(parentBoundingBox.getLly());
            layoutElements();
            return this;
        }
        return null;
    }
}

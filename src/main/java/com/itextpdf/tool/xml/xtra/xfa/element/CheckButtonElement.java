/*
 * Draws a check box or radio widget: it sizes and places a square box within the element
 * rectangle, outlines it with the border drawer or a plain 0.5pt line, then draws a mark when the
 * value matches the on or neutral item. The value comes from the positioner's raw value and is
 * matched against the field's items by position, on first and neutral second. The static helpers
 * take a field tag directly and need no element.
 */
package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.css.CssUtils;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

import java.io.IOException;
import java.util.List;

/**
 * A check box or radio button: a square or round box of the widget's size with a mark (check,
 * circle, cross, diamond, square, star) for the on state, nothing for off and a grey mark for
 * neutral. The field's items give the on, off and neutral values in this order.
 */
public class CheckButtonElement extends UiElement {

    /**
     * These serve both as states and as indexes into the items list: item 0 is on, 1 off, 2
     * neutral.
     */
    public static final int ON = 0;
    public static final int OFF = 1;
    public static final int NEUTRAL = 2;

    /**
     * Mid grey, used for the mark in the neutral state.
     */
    private static final BaseColor NEUTRAL_COLOR = new BaseColor(128, 128, 128);

    public CheckButtonElement(FormNode elementTag, XFARectangle elementRec, Document document, Positioner positioner) {
        super(elementTag, elementRec, document, positioner);
    }

    /**
     * The on value is the first item of the chosen items list.
     */
    public static String getOnValue(Tag field) {
        return getItemValue(field, ON);
    }

    /**
     * The saved value at the index in the field's items (the list with save="1" when there are two),
     * or null.
     */
    public static String getItemValue(Tag field, int index) {
        if (field == null) {
            return null;
        }
        List<Tag> itemsList = field.getChildren("items");
        if (itemsList.isEmpty()) {
            return null;
        }
        Tag items = itemsList.get(0);
        // With several items lists the last one with save="1" wins; without any, the first list is
        // used.
        for (Tag t : itemsList) {
            if ("1".equals(t.getAttributes().get("save"))) {
                items = t;
            }
        }
        // An index past the end, such as NEUTRAL with only two items, gives null.
        if (index >= items.getChildren().size()) {
            return null;
        }
        Tag item = items.getChildren().get(index);
        // Only XFATemplateTag items carry text; the pieces are joined with nulls skipped and then
        // trimmed, so an item without text gives an empty string, not null.
        List<String> content = item instanceof XFATemplateTag ? ((XFATemplateTag) item).getContent() : null;
        StringBuilder text = new StringBuilder();
        if (content != null) {
            for (String s : content) {
                if (s != null) {
                    text.append(s);
                }
            }
        }
        return text.toString().trim();
    }

    /**
     * ON, OFF or NEUTRAL for the value: it is compared with the items' values as text, or as
     * numbers when either side is numeric.
     */
    public static int getState(Tag field, Object value) {
        // A null value is off without looking at the items.
        if (value == null) {
            return OFF;
        }
        // The off item itself is never compared: a value matching neither on nor neutral is off.
        for (int state : new int[]{ON, NEUTRAL}) {
            String item = getItemValue(field, state);
            if (item != null && matches(item, value)) {
                return state;
            }
        }
        return OFF;
    }

    private static boolean matches(String item, Object value) {
        // A whole-number Double is written without its fraction, so 1.0 equals item text 1 as
        // plain text; other values use toString.
        String v = value instanceof Double && (Double) value == Math.rint((Double) value)
                ? String.valueOf(((Double) value).longValue()) : value.toString();
        if (item.equals(v)) {
            return true;
        }
        try {
            // Falls back to comparing numbers, so item 01 matches value 1; a non-numeric side
            // makes parseDouble throw and the result false.
            return Double.parseDouble(item) == Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public int getState() {
        // Without a positioner there is no value and no field, so the state is off.
        Object value = positioner != null ? positioner.getRawValue() : null;
        return getState(positioner != null ? positioner.getTemplate() : null, value);
    }

    /**
     * The box: the widget's size (10pt by default) placed by the field's para alignment, centred
     * vertically unless the para says otherwise.
     */
    public XFARectangle getMarkBox() {
        String sizeAttr = elementTag.retrieveAttribute("size");
        // The size is then capped by the smaller side of the element: with the 10pt default in a
        // 30 by 8 rectangle, the box is 8 by 8.
        float size = sizeAttr != null ? CssUtils.getInstance().parsePxInCmMmPcToPt(sizeAttr, "pt") : 10f;
        size = Math.min(size, Math.min(elementRec.getWidth(), elementRec.getHeight()));
        float x = elementRec.getLlx();
        String hAlign = para.get("hAlign");
        // A left or missing hAlign keeps the box at the left edge.
        if ("center".equals(hAlign)) {
            x += (elementRec.getWidth() - size) / 2;
        } else if ("right".equals(hAlign)) {
            x += elementRec.getWidth() - size;
        }
        // Y grows upwards, so moving the top down means subtracting; for height 20 and size 10, a
        // centred box's top drops by 5.
        float top = elementRec.getUry();
        String vAlign = para.get("vAlign");
        if ("bottom".equals(vAlign)) {
            top -= elementRec.getHeight() - size;
        } else if (!"top".equals(vAlign)) {
            top -= (elementRec.getHeight() - size) / 2;
        }
        return new XFARectangle(x, top, size, size);
    }

    public boolean isRound() {
        return "round".equals(elementTag.retrieveAttribute("shape"));
    }

    @Override
    public PositionResult.State draw(PdfContentByte canvas, XFARectangle parentBoundingBox) throws DocumentException, IOException {
        // A rectangle without size draws nothing yet still reports all content as placed.
        if (elementRec == null || elementRec.getWidth() == null || elementRec.getHeight() == null) {
            return PositionResult.State.FULL_CONTENT;
        }
        XFARectangle box = getMarkBox();
        // a border given with nothing visible hides the box
        if (borderDrawer != null && !isRound()) {
            borderDrawer.draw(canvas, box);
        } else if (borderDrawer != null || elementTag.retrieveChild("border") == null) {
            canvas.saveState();
            canvas.setLineWidth(0.5f);
            canvas.setColorStroke(BaseColor.BLACK);
            if (isRound()) {
                // The 0.25 inset keeps the 0.5-wide line inside the box, since a stroke is centred
                // on its path.
                canvas.circle(box.getLlx() + box.getWidth() / 2, box.getLly() + box.getHeight() / 2, box.getWidth() / 2 - 0.25f);
            } else {
                canvas.rectangle(box.getLlx() + 0.25f, box.getLly() + 0.25f, box.getWidth() - 0.5f, box.getHeight() - 0.5f);
            }
            canvas.stroke();
            canvas.restoreState();
        }
        int state = getState();
        if (state != OFF) {
            // The neutral state draws the same mark in grey.
            drawMark(canvas, box, getMark(), state == NEUTRAL ? NEUTRAL_COLOR : BaseColor.BLACK);
        }
        return PositionResult.State.FULL_CONTENT;
    }

    /**
     * The mark attribute, or its default: a check for square boxes, a circle for round ones.
     */
    public String getMark() {
        String mark = elementTag.retrieveAttribute("mark");
        if (mark == null || "default".equals(mark)) {
            // A missing mark or "default" picks the mark by shape.
            mark = isRound() ? "circle" : "check";
        }
        return mark;
    }

    static void drawMark(PdfContentByte canvas, XFARectangle box, String mark, BaseColor color) {
        float s = box.getWidth();
        float cx = box.getLlx() + s / 2, cy = box.getLly() + s / 2;
        // the mark fills the inner half of the box
        float r = s / 4;
        canvas.saveState();
        canvas.setColorFill(color);
        canvas.setColorStroke(color);
        if ("check".equals(mark)) {
            // Line width is a tenth of the box, 1pt for a 10pt box.
            canvas.setLineWidth(s / 10);
            canvas.moveTo(cx - r, cy);
            // The check runs from the left middle down to a low point left of centre and then up
            // to the top right.
            canvas.lineTo(cx - r / 3, cy - r * 0.8f);
            canvas.lineTo(cx + r, cy + r);
            canvas.stroke();
        } else if ("cross".equals(mark)) {
            canvas.setLineWidth(s / 10);
            canvas.moveTo(cx - r, cy - r);
            canvas.lineTo(cx + r, cy + r);
            canvas.moveTo(cx - r, cy + r);
            canvas.lineTo(cx + r, cy - r);
            canvas.stroke();
        } else if ("square".equals(mark)) {
            canvas.rectangle(cx - r, cy - r, 2 * r, 2 * r);
            canvas.fill();
        } else if ("diamond".equals(mark)) {
            canvas.moveTo(cx, cy + r);
            canvas.lineTo(cx + r, cy);
            canvas.lineTo(cx, cy - r);
            canvas.lineTo(cx - r, cy);
            canvas.closePath();
            canvas.fill();
        } else if ("star".equals(mark)) {
            // Ten points alternate between radius r and 0.4r, 36 degrees apart and starting
            // straight up, which makes a five-pointed star.
            for (int i = 0; i < 10; i++) {
                double a = Math.PI / 2 + i * Math.PI / 5;
                float rr = i % 2 == 0 ? r : r * 0.4f;
                float px = cx + (float) (rr * Math.cos(a)), py = cy + (float) (rr * Math.sin(a));
                if (i == 0) {
                    canvas.moveTo(px, py);
                } else {
                    canvas.lineTo(px, py);
                }
            }
            canvas.closePath();
            canvas.fill();
        } else {
            // circle
            canvas.circle(cx, cy, r);
            canvas.fill();
        }
        canvas.restoreState();
    }
}

package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

import java.io.IOException;

/**
 * The widget of a field, made from the first child of its &lt;ui&gt;: draws the widget's own
 * border and, for text widgets, the cell dividers of a &lt;comb&gt;. The field's value is drawn by
 * the field's text element.
 */
public class UiElement extends Element {

    protected final Positioner positioner;

    public UiElement(FormNode elementTag, XFARectangle elementRec, Document document, Positioner positioner) {
        super(elementTag, elementRec, document);
        this.positioner = positioner;
    }

    /**
     * The widget shows its value as text (edits, date and choice lists).
     */
    protected boolean isTextWidget() {
        return false;
    }

    /**
     * The field's value is drawn in the widget: as text, or as the image of an imageEdit.
     */
    public boolean showsText() {
        return isTextWidget() || "imageEdit".equals(getTagName());
    }

    public void setElementRec(XFARectangle elementRec) {
        this.elementRec = elementRec;
    }

    /**
     * The widget's margins (left, top, right, bottom) in pt, all 0 without a &lt;margin&gt;.
     */
    public float[] getMargins() {
        return Positioner.getInsets(elementTag.retrieveChild("margin"));
    }

    /**
     * Number of comb cells, 0 when the widget has no comb.
     */
    public int getCombCells() {
        FormNode comb = elementTag.retrieveChild("comb");
        if (comb == null || !isTextWidget()) {
            return 0;
        }
        String cells = comb.retrieveAttribute("numberOfCells");
        try {
            return cells != null ? Integer.parseInt(cells.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public PositionResult.State draw(PdfContentByte contentByte, XFARectangle parentBoundingBox) throws DocumentException, IOException {
        drawBorder(contentByte, parentBoundingBox);
        int cells = getCombCells();
        if (cells > 1 && elementRec.getWidth() != null && elementRec.getHeight() != null) {
            float step = elementRec.getWidth() / cells;
            contentByte.saveState();
            contentByte.setLineWidth(0.5f);
            for (int i = 1; i < cells; i++) {
                float x = elementRec.getLlx() + i * step;
                contentByte.moveTo(x, elementRec.getUry());
                contentByte.lineTo(x, elementRec.getLly());
            }
            contentByte.stroke();
            contentByte.restoreState();
        }
        return PositionResult.State.FULL_CONTENT;
    }
}

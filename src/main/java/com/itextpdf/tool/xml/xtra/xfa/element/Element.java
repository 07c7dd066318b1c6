package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for rendered XFA elements: holds the tag and rectangle, draws an optional border, and
 * decides how the rectangle fits a parent area across page breaks.
 */
public abstract class Element {

    /**
     * The minimal height (in pt) of the part of the element which can be rendered on one page.
     * If the height is smaller, then the object cannot be fitted on even one page.
     */
    private static final float MINIMAL_ELEMENT_PART_HEIGHT_PT = 5;
    
    protected FormNode elementTag;
    protected XFARectangle elementRec;
    protected final Document document;
    protected Map<String, String> para = new HashMap<String, String>();
    protected Map<String, String> attributes = new HashMap<String, String>();
    protected BorderDrawer borderDrawer;
    protected boolean isDrawElement = false;



    public Element(FormNode elementTag, XFARectangle elementRec, Document document) {
        this.elementTag = elementTag;
        this.elementRec = elementRec;
        this.document = document;

        // A border yielding an empty drawer is dropped, so borderDrawer is null or has something
        // to draw.
        FormNode border = elementTag.retrieveChild("border");
        if (border != null) {
            borderDrawer = new BorderDrawer(border);
            if (borderDrawer.isEmpty()) {
                borderDrawer = null;
            }
        }

        FormNode parent = elementTag.retrieveParent();
        if (parent != null) {
            FormNode parentContainer = parent.retrieveParent();
            if (parentContainer != null) {
                // Paragraph settings come from the tag's grandparent; without one the map stays
                // empty, never null.
                FormNode paraNode = parentContainer.retrieveChild("para");
                if (paraNode != null){
                    this.para = paraNode.retrieveAttributes();
                }
            }
        }

        if (elementTag.retrieveAttributes() != null) {
            attributes = elementTag.retrieveAttributes();
        }
    }
    
    public PositionResult.State draw(PdfContentByte contentByte, XFARectangle parentBoundingBox) throws DocumentException, IOException {
        drawBorder(contentByte, parentBoundingBox);
        return PositionResult.State.FULL_CONTENT;
    }
    
    public void drawBorder(PdfContentByte contentByte, XFARectangle parentBoundingBox) {
        if (borderDrawer != null && !isDrawElement) {
            // Clipping below rewrites ury and height, so it works on a copy to leave elementRec
            // intact for layout.
            XFARectangle rec = elementRec.clone();
            drawBorder(contentByte, rec, parentBoundingBox);
        }
    }

    public void drawBorder(PdfContentByte contentByte, XFARectangle rec, XFARectangle parentBoundingBox) {
        if (borderDrawer != null && !isDrawElement) {
            //provide fitting the border to pageArea and upperLeftCorner.
            if (parentBoundingBox != null) {
                // Clip vertically to the parent area. Example: rec ury 820, height 100; parent ury
                // 800, height 700 gives ury 800, lly 720, height 80.
                float ury = rec.getUry();
                ury = Math.min(ury, parentBoundingBox.getUry().floatValue());
                float lly = rec.getUry() - rec.getHeight();
                lly = Math.max(lly, parentBoundingBox.getUry() - parentBoundingBox.getHeight());
                float height = ury - lly;
                rec.setUry(ury);
                rec.setHeight(height);
            }
            borderDrawer.draw(contentByte, rec);
        }
    }

    /**
     * Returns tag name.
     * @return  String
     */
    public String getTagName() {
        return elementTag.retrieveTagName();
    }
    /**
     * Element isn't rendered as a content or border is empty.
     * @return boolean
     */
    public boolean isEmpty() {
        return borderDrawer == null || borderDrawer.isEmpty();
    }

    /**
     * Element should be rendered.
     * @return boolean
     */
    public boolean isTagged() {
        return !isEmpty();
    }

    public XFARectangle getElementRec() {
        return elementRec;
    }



    public PositionResult simulatePosition(XFARectangle parentBoundingBox, boolean allowBreakInside) throws DocumentException, IOException {
        if (parentBoundingBox != null) {
            // Only an element whose bottom (ury minus height) lies below the parent's bottom can
            // break; otherwise, or without ury or height, it is FULL_CONTENT.
            if (elementRec.getUry() != null && elementRec.getHeight() != null && XFAUtil.lt(elementRec.getUry()-elementRec.getHeight(),
                    parentBoundingBox.getUry() - parentBoundingBox.getHeight())) {
                float remainingElementPartHeight = parentBoundingBox.getUry() - parentBoundingBox.getHeight()
                        - (elementRec.getUry() - elementRec.getHeight());
                // Example: parent bottom 100, element ury 120, height 50, bottom 70: overflow 30,
                // fitting part 20; both exceed 5, so CONTENT_PART.
                float heightFittingOnCurrentArea = elementRec.getHeight() - remainingElementPartHeight;
                // With an overflow of 5 pt or less, the element breaks only if it already starts
                // at the area's top; otherwise it moves whole.
                if (allowBreakInside && heightFittingOnCurrentArea > MINIMAL_ELEMENT_PART_HEIGHT_PT) {
                    // element is breaking, but at least MINIMAL_ELEMENT_PART_HEIGHT_PT points can be placed
                    // on current area. Content is always placed at the top of page
                    if (remainingElementPartHeight > MINIMAL_ELEMENT_PART_HEIGHT_PT) {
                        return new PositionResult(PositionResult.State.CONTENT_PART,
                                elementRec
                        );
                    } else {
                        // "Any" means all other cases, means Y < minimalPartHeight and Y > 0
                        if (XFAUtil.equal(elementRec.getUry(), parentBoundingBox.getUry())) {
                            // after shift the content is still at the top of the area, so we should try
                            // break content "in runtime".
                            return new PositionResult(PositionResult.State.CONTENT_PART,
                                    elementRec
                            );
                        } else {
                            // content part is too small. We move the whole content to the next area. This allows
                            // to display the whole content on one page.
                            return new PositionResult(PositionResult.State.NO_CONTENT,
                                    elementRec
                            );
                        }
                    }
                } else {
                    // break inside is impossible. Move all content on the next area.
                    return new PositionResult(PositionResult.State.NO_CONTENT,
                            elementRec
                    );
                }
            }
        }
        return new PositionResult(PositionResult.State.FULL_CONTENT,
                elementRec
        );

    }


    public void setIsDrawElement(boolean isDrawElement) {
        this.isDrawElement = isDrawElement;
    }

    public void move(float dx, float dy) {
        if (elementRec != null) {
            elementRec.setLlx(elementRec.getLlx() + dx);
            // Height is kept, so the bottom edge follows ury by the same dy.
            elementRec.setUry(elementRec.getUry() + dy);
        }
    }
}

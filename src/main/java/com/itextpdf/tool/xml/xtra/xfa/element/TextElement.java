package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Content of a field, draw or caption: plain text or rich text laid out by a TextDrawer in the
 * element's rectangle, with the font and para of the template node. When the node's value is an
 * &lt;image&gt; (or its widget an imageEdit), the image is drawn instead: from the document's
 * XFAImages by its href, else from its base64 data. A &lt;line&gt;, &lt;rectangle&gt; or &lt;arc&gt;
 * value is drawn in the rectangle by a BorderDrawer.
 */
public class TextElement extends Element {

    private final Positioner positioner;
    private final FlattenerContext flattenerContext;
    private final List<?> source;
    private final String text;
    private final FormNode imageNode;
    private final boolean isImage;
    private final BorderDrawer shapeDrawer;
    private TextDrawer textDrawer;
    private Image image;

    public TextElement(FormNode template, Positioner positioner, XFARectangle elementRec, Document document,
            String text, FlattenerContext flattenerContext) {
        this(template, positioner, elementRec, document,
                Collections.singletonList(new Phrase(new Chunk(text != null ? text : ""))), flattenerContext, text);
    }

    /**
     * @param content phrases and chunks (rich text)
     */
    public TextElement(FormNode template, Positioner positioner, XFARectangle elementRec, Document document,
            List<?> content, FlattenerContext flattenerContext) {
        this(template, positioner, elementRec, document, content, flattenerContext, null);
    }

    private TextElement(FormNode template, Positioner positioner, XFARectangle elementRec, Document document,
            List<?> content, FlattenerContext flattenerContext, String text) {
        super(template, elementRec, document);
        this.positioner = positioner;
        this.flattenerContext = flattenerContext;
        this.source = content;
        this.text = text;
        FormNode value = template.retrieveChild("value");
        FormNode first = value != null && !value.retrieveChildren().isEmpty() ? value.retrieveChildren().get(0) : null;
        this.imageNode = first != null && "image".equals(first.retrieveTagName()) ? first : null;
        FormNode ui = template.retrieveChild("ui");
        this.isImage = imageNode != null || ui != null && ui.retrieveChild("imageEdit") != null;
        String shape = first != null ? first.retrieveTagName() : null;
        this.shapeDrawer = "line".equals(shape) || "rectangle".equals(shape) || "arc".equals(shape) ? new BorderDrawer(first) : null;
    }

    private String imageAttribute(String name) {
        return imageNode != null ? imageNode.retrieveAttribute(name) : null;
    }

    /**
     * Builds the drawer for the content (fonts resolved) that lays the text out in the rectangle.
     */
    public TextDrawer createColumnText(XFARectangle rect) {
        textDrawer = new TextDrawer(elementTag, positioner, source, flattenerContext);
        if (rect != null) {
            elementRec = rect;
        }
        return textDrawer;
    }

    public TextDrawer getTextDrawer() {
        if (textDrawer == null) {
            createColumnText(null);
        }
        return textDrawer;
    }

    public void setElementRec(XFARectangle elementRec) {
        this.elementRec = elementRec;
    }

    /**
     * The image of an image value, or null when the value is text or the image cannot be read.
     */
    public Image getImage() {
        if (image == null && isImage) {
            try {
                byte[] data = null;
                String href = imageAttribute("href");
                PdfObject ref = href != null && flattenerContext != null ? flattenerContext.getImage(href) : null;
                PdfObject stream = ref != null ? PdfReader.getPdfObject(ref) : null;
                if (stream instanceof PRStream) {
                    data = PdfReader.getStreamBytes((PRStream) stream);
                } else {
                    // the value's data, else the template's inline data
                    String base64 = text != null && !text.trim().isEmpty() ? text
                            : imageNode instanceof XFATemplateTag ? ((XFATemplateTag) imageNode).getText() : null;
                    data = base64 != null && !base64.trim().isEmpty() ? Base64.getMimeDecoder().decode(base64.trim()) : null;
                }
                image = data != null ? Image.getInstance(data) : null;
            } catch (IOException | DocumentException | RuntimeException e) {
                image = null;
            }
        }
        return image;
    }

    /**
     * Height the content needs at this width (unwrapped when null).
     */
    public float getContentHeight(Float width) {
        if (isImage) {
            return getImage() != null ? getImage().getHeight() : 0;
        }
        return getTextDrawer().getHeight(width);
    }

    /**
     * Width of the longest line of the unwrapped text (the image's width for an image).
     */
    public float getContentWidth() {
        if (isImage) {
            return getImage() != null ? getImage().getWidth() : 0;
        }
        return getTextDrawer().getWidth();
    }

    /**
     * Draws the content only; borders belong to the node's positioner. Text cut by the bounding box
     * gives CONTENT_PART, and the next call goes on with the rest.
     */
    @Override
    public PositionResult.State draw(PdfContentByte contentByte, XFARectangle parentBoundingBox) throws DocumentException {
        if (elementRec == null) {
            return PositionResult.State.FULL_CONTENT;
        }
        if (shapeDrawer != null) {
            shapeDrawer.draw(contentByte, elementRec);
            return PositionResult.State.FULL_CONTENT;
        }
        if (isImage) {
            drawImage(contentByte);
            return PositionResult.State.FULL_CONTENT;
        }
        return getTextDrawer().draw(contentByte, elementRec, parentBoundingBox);
    }

    /**
     * Scales the image by its aspect (fit, the default, keeps proportions inside the box; width and
     * height fit that side; actual keeps its size; none fills the box) and places it by the para.
     */
    private void drawImage(PdfContentByte canvas) throws DocumentException {
        Image img = getImage();
        if (img == null || elementRec.getWidth() == null || elementRec.getHeight() == null) {
            return;
        }
        float w = elementRec.getWidth(), h = elementRec.getHeight();
        float iw = img.getWidth(), ih = img.getHeight();
        String aspect = imageAttribute("aspect");
        float sx = 1, sy = 1;
        if ("none".equals(aspect)) {
            sx = w / iw;
            sy = h / ih;
        } else if ("width".equals(aspect)) {
            sx = sy = w / iw;
        } else if ("height".equals(aspect)) {
            sx = sy = h / ih;
        } else if (!"actual".equals(aspect)) {
            sx = sy = Math.min(w / iw, h / ih);
        }
        FormNode paraNode = elementTag.retrieveChild("para");
        String hAlign = paraNode != null ? paraNode.retrieveAttribute("hAlign") : null;
        String vAlign = paraNode != null ? paraNode.retrieveAttribute("vAlign") : null;
        float x = elementRec.getLlx() + ("center".equals(hAlign) ? (w - iw * sx) / 2 : "right".equals(hAlign) ? w - iw * sx : 0);
        float top = elementRec.getUry() - ("middle".equals(vAlign) ? (h - ih * sy) / 2 : "bottom".equals(vAlign) ? h - ih * sy : 0);
        canvas.addImage(img, iw * sx, 0, 0, ih * sy, x, top - ih * sy);
    }
}

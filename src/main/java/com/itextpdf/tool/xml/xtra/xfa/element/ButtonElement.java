package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.Document;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

/**
 * A push button: only its border is drawn here; its caption is the field's caption.
 */
public class ButtonElement extends UiElement {

    public ButtonElement(FormNode elementTag, XFARectangle elementRec, Document document, Positioner positioner) {
        super(elementTag, elementRec, document, positioner);
    }
}

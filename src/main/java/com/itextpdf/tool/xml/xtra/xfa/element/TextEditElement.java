package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.Document;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

/**
 * A text widget: textEdit, and the other widgets whose value is shown as text (dateTimeEdit,
 * choiceList).
 */
public class TextEditElement extends UiElement {

    public TextEditElement(FormNode elementTag, XFARectangle elementRec, Document document, Positioner positioner) {
        super(elementTag, elementRec, document, positioner);
    }

    @Override
    protected boolean isTextWidget() {
        return true;
    }
}

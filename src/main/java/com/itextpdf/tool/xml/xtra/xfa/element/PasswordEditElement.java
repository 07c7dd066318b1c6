/*
 * A password edit UiElement, built from a form node, rectangle and document with null as the last
 * argument, and reported as a text widget.
 */
package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.Document;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

public class PasswordEditElement extends UiElement {

	public PasswordEditElement(final FormNode elementTag,
			final XFARectangle elementRec, final Document document) {
		super(elementTag, elementRec, document, null);
	}

	@Override
	protected boolean isTextWidget() {
		return true;
	}

}

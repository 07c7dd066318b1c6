package com.itextpdf.tool.xml.xtra.xfa.font;

/**
 * Thrown when a PDF given to the flattener has no AcroForm, so it carries no XFA form.
 */
public class NoAcroFormFound extends RuntimeException {

    public NoAcroFormFound() {
        super("The PDF has no AcroForm, so it holds no XFA form.");
    }
}

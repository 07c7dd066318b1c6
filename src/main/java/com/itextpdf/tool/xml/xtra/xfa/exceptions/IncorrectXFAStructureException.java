package com.itextpdf.tool.xml.xtra.xfa.exceptions;

/**
 * Thrown when the XFA packets lack a part the flattener needs, such as the template.
 */
public class IncorrectXFAStructureException extends RuntimeException {

    public IncorrectXFAStructureException(String message) {
        super(message);
    }
}

package com.itextpdf.tool.xml.xtra.xfa.exceptions;

/**
 * Thrown when the flattener is used in a way it does not allow, such as a second flatten call.
 */
public class XFAFlattenerUnexpectedUsageException extends RuntimeException {

    public XFAFlattenerUnexpectedUsageException(String message) {
        super(message);
    }
}

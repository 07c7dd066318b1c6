package com.itextpdf.tool.xml.xtra.xfa.js;

/**
 * A script that cannot go on, e.g. a FormCalc value taken from an array.
 */
public class RhinoExecutionError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RhinoExecutionError(String message) {
        super(message);
    }
}

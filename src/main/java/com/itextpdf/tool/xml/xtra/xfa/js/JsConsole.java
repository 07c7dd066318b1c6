/*
 * Gives form scripts a console object whose println, bound as a permanent function, writes each
 * line to the log at info level.
 */
package com.itextpdf.tool.xml.xtra.xfa.js;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <tt>console</tt>: printed lines go to the log.
 */
public class JsConsole extends JsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsConsole.class);

    public JsConsole() {
        super("console");
        defineFunctionProperties(new String[] { "println" }, JsConsole.class, PERMANENT);
    }

    public void println(String line) {
        LOGGER.info(line);
    }
}

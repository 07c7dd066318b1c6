// Stand-in for the XML worker's "no context under this key" exception (outside code); plain JDK exception.
package com.itextpdf.tool.xml;

public class NoCustomContextException extends Exception {

    public NoCustomContextException(String key) {
        super("No custom context for key " + key);
    }
}

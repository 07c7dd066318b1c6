// Stand-in for the XML worker's runtime exception (outside code); a plain JDK RuntimeException.
package com.itextpdf.tool.xml.exceptions;

public class RuntimeWorkerException extends RuntimeException {

    public RuntimeWorkerException(Throwable cause) {
        super(cause);
    }
}

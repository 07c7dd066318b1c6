// Stand-in for the PDF library's document exception: carries OpenPDF's (unchecked) DocumentException as a
// checked one.
package com.itextpdf.text;

public class DocumentException extends Exception {

    public DocumentException(Exception cause) {
        super(cause);
    }
}

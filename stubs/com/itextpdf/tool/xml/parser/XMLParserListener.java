// Stand-in for the XML worker's parser listener (outside code); receives the events XMLParser gets
// from the JDK SAX parser.
package com.itextpdf.tool.xml.parser;

import java.util.Map;

public interface XMLParserListener {

    void init();

    /**
     * @param tag local name of the element
     * @param attributes attributes by qualified name, xmlns declarations included
     * @param ns namespace prefix of the element, "" when it has none
     */
    void startElement(String tag, Map<String, String> attributes, String ns);

    void endElement(String tag, String ns);

    void text(String text);

    void processingInstruction(String target, String data);

    void close();
}

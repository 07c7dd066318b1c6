package com.itextpdf.tool.xml.xtra.xfa.resolver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the documents that a template's usehref attributes refer to.
 */
public interface IHrefResolver {

    /**
     * @param href the reference without its fragment part, e.g. "fragments.xdp"
     * @return the referenced document, or null when there is none
     * @throws IOException when the document cannot be read
     */
    InputStream resolve(String href) throws IOException;
}

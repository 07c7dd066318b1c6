package com.itextpdf.tool.xml.xtra.xfa.resolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Resolves hrefs as URLs or as files relative to a base directory (the working directory when
 * the base is null).
 */
public class HrefResolver implements IHrefResolver {

    private final String base;

    public HrefResolver(String base) {
        this.base = base;
    }

    @Override
    public InputStream resolve(String href) throws IOException {
        if (href == null || href.isEmpty()) {
            return null;
        }
        if (href.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(href).isAbsolute()) {
            return URI.create(href).toURL().openStream();
        }
        File file = new File(href);
        if (!file.isAbsolute() && base != null) {
            file = new File(base, href);
        }
        return file.isFile() ? new FileInputStream(file) : null;
    }
}

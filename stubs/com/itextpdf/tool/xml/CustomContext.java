// Stand-in for the XML worker's per-pipeline context marker (outside code); plain interface.
package com.itextpdf.tool.xml;

public interface CustomContext {
}

package com.itextpdf.tool.xml.xtra.xfa.resolver;

import com.itextpdf.tool.xml.CustomContext;

/**
 * The flattener's context of the config packet. No part reads a config value, so it keeps none.
 */
public class ConfigResolver implements CustomContext {
}

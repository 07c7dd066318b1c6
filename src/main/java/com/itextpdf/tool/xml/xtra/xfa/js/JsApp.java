/*
 * Builds the app object for form scripts: its viewer, platform and language properties are copied
 * from the given config once, at construction, and alert is bound as a permanent function.
 */
package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.xtra.xfa.config.AppConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <tt>app</tt>: the viewer application as the app config describes it. An alert is only logged.
 */
public class JsApp extends JsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsApp.class);

    public JsApp(AppConfig appConfig) {
        super("app");
        putOwn("viewerType", appConfig.getViewerType());
        putOwn("viewerVariation", appConfig.getViewerVariation());
        putOwn("viewerVersion", appConfig.getViewerVersion());
        putOwn("platform", appConfig.getPlatform());
        putOwn("language", appConfig.getLanguage());
        defineFunctionProperties(new String[] { "alert" }, JsApp.class, PERMANENT);
    }

    public int alert(String message) {
        LOGGER.info("app.alert: " + message);
        // Always returns 1, since no dialog is shown, so every call gives scripts the same answer.
        return 1;
    }
}

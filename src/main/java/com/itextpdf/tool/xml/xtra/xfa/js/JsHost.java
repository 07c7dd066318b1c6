package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.xtra.xfa.config.HostConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <tt>xfa.host</tt> or <tt>$host</tt>: the host application as the host config describes it. A
 * message box is only logged.
 */
public class JsHost extends JsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsHost.class);
    private final JsXfa xfa;

    public JsHost(HostConfig hostConfig, JsXfa xfa) {
        super("hostPseudoModel");
        this.xfa = xfa;
        putOwn("name", hostConfig.getName());
        putOwn("appType", hostConfig.getAppType());
        putOwn("platform", hostConfig.getPlatform());
        putOwn("version", hostConfig.getVersion());
        putOwn("language", hostConfig.getLanguage());
        putOwn("title", "");
        defineProperty("currentPage", JsHost.class, READONLY);
        defineProperty("numPages", JsHost.class, READONLY);
        defineFunctionProperties(new String[] { "messageBox" }, JsHost.class, PERMANENT);
    }

    /**
     * @return the 0-based index of the current page
     */
    public Integer getCurrentPage() {
        Integer page = xfa.flattenerContext.getCurrentAbsPageNumber();
        return page != null && page > 0 ? page - 1 : 0;
    }

    public Integer getNumPages() {
        Integer count = xfa.flattenerContext.getSheetCount();
        return count != null ? count : 0;
    }

    /**
     * Logs the message; answers as if the first button was pressed.
     */
    public int messageBox(String message, Object title, Object icon, Object buttons) {
        LOGGER.info("xfa.host.messageBox: " + message);
        return 1;
    }
}

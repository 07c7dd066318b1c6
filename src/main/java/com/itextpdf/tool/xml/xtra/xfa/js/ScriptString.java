package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaScript of a &lt;script&gt; node. FormCalc (no contentType, or application/x-formcalc) is
 * translated to JavaScript; a script that does not translate is logged and gives no script string.
 */
public class ScriptString {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptString.class);
    /**
     * Translations by FormCalc source; an empty string marks a source that does not translate.
     */
    private static final Map<String, String> translations = Collections.synchronizedMap(new WeakHashMap<String, String>());

    public final String content;

    private ScriptString(String content) {
        this.content = content;
    }

    /**
     * @param scriptNode a script node, as template tag or script object, or null
     * @return the script, or null when there is none or it does not translate
     */
    public static ScriptString createScriptString(FormNode scriptNode) {
        if (scriptNode == null) {
            return null;
        }
        String text = scriptNode instanceof Tag ? JsNode.getText((Tag) scriptNode)
                : scriptNode instanceof JsNode ? ((JsNode) scriptNode).getStringProperty("value") : null;
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String contentType = scriptNode.retrieveAttribute("contentType");
        if (contentType == null || contentType.toLowerCase().contains("formcalc")) {
            String js = translations.get(text);
            if (js == null) {
                try {
                    js = FormCalcTranslator.translate(text);
                } catch (IllegalArgumentException e) {
                    js = "";
                    LOGGER.error("FormCalc script translation failed\nXFA form element: "
                            + (scriptNode instanceof JsNode ? ((JsNode) scriptNode).getSomExpression()
                            : scriptNode.retrieveName()), e);
                }
                translations.put(text, js);
            }
            if (js.isEmpty()) {
                return null;
            }
            text = js;
        }
        return new ScriptString(text);
    }
}

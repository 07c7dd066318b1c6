package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A script object of a &lt;variables&gt; node. Once evaluated, the functions and variables it
 * declares are reachable under its name from the container that holds the variables.
 */
public class JsScript extends JsNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsScript.class);

    public JsScript(Tag tag, JsNode parent) {
        super(tag, parent);
        String text = getText(tag);
        if (text != null) {
            putOwn("value", text);
        }
        if (flattenerContext != null) {
            flattenerContext.addScriptVariableToBeEvaluated(this);
        }
    }

    /**
     * Runs the script in its own scope and publishes this object under its name.
     */
    public void evaluate() {
        ScriptString script = ScriptString.createScriptString(this);
        if (script != null) {
            try {
                evaluateScript(script);
            } catch (Exception e) {
                LOGGER.error("Java Script variables evaluation failed\nXFA form element: " + getSomExpression(), e);
            }
        }
        JsNode owner = parent != null && parent.parent != null ? parent.parent : parent;
        if (owner != null && getName() != null) {
            owner.defineProperty(getName(), this);
        }
    }
}

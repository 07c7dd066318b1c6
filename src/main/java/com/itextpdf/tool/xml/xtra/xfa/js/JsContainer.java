package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.xtra.xfa.positioner.SubFormPositioner;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JavaScript node base class that mimics JavaScript container data object functionality.
 */
public class JsContainer extends JsNode {
    static final Logger logger = LoggerFactory.getLogger(JsContainer.class);

    /**
     * Shared prototype for every container built from a model node. The superclass initializes
     * first, so nodeJsObject already exists when this runs.
     */
    protected static JsContainer containerJsObject = new JsContainer("container");

    /**
     * Constructs the container prototype object.
     *
     * @param className the JavaScript class name
     */
    public JsContainer(String className) {
        super(className);
        // Chains container to node prototype, so node-level members stay reachable from any
        // container.
        setPrototype(nodeJsObject);
        // Prototype defaults, seen by a container that has no own value for these names.
        defineConstantProperty("presence", "visible");
        defineConstantProperty("layout", "position");
        defineConstantProperty("rawValue", null);
        // Rhino binds each name to its get/set method pair. READONLY means no setter is looked
        // up; fillColor uses EMPTY and so also needs setFillColor.
        defineProperty("formattedValue", JsContainer.class, READONLY);
        defineProperty("dataNode", JsContainer.class, READONLY);
        defineProperty("fillColor", JsContainer.class, EMPTY);

        // PERMANENT keeps scripts from deleting these functions.
        defineFunctionProperties(new String[] { "execEvent" }, JsContainer.class, PERMANENT);
        defineFunctionProperties(new String[] { "execInitialize" }, JsContainer.class, PERMANENT);
        defineFunctionProperties(new String[] { "execCalculate" }, JsContainer.class, PERMANENT);
        // Binds "$" to get$, so "$" in a script means the node itself.
        defineProperty("$", JsContainer.class, READONLY);
    }

    /**
     * Constructs the container node using a model node.
     *
     * @param modelNode the model node
     * @param parent the parent JavaScript node or null
     */
    public JsContainer(XFATemplateTag modelNode, JsNode parent) {
        super(modelNode, parent);
        setPrototype(containerJsObject);
    }

    /**
     * Evaluates the scripts of this form node associated with the event activity.
     *
     * @param activity the activity associated with the event
     * @param ref the name of the event
     * @see #execOwnEvent(String, String)
     */
    public void execEvent(String activity, String ref) {
        execOwnEvent(activity, ref);
    }

    /**
     * Evaluates the scripts of this form node associated with the event activity. If the
     * reference is null or undefined, all events of this form node with the activity are evaluated.
     * Evaluation errors are logged.
     *
     * @param activity the activity associated with the event
     * @param ref the name of the event
     */
    public void execOwnEvent(String activity, String ref) {
        // Null means no event script matched.
        List<ScriptString> scripts = getScriptsByActivity(activity, ref);
        if (scripts != null) {
            for (ScriptString script : scripts) {
                try {
                    // Push before evaluating and pop in finally, so the call stack stays balanced
                    // even when a script throws. A failing script is logged and the remaining
                    // scripts still run.
                    flattenerContext.pushJsEventCallStack(this, activity, script.content);
                    evaluateScript(script);
                } catch (Exception exc) {
                    String errorMessage = "Java Script event evaluation failed\n";
                    errorMessage += "XFA form element: " + this.getSomExpression() + "\n";
                    errorMessage += "Event '";
                    // The ref is shown only when it carries a name, e.g. "Event 'btn: click'"
                    // versus "Event 'click'".
                    if (ref != null && !ref.isEmpty() && !ref.equals("undefined")) {
                        errorMessage += ref + ": ";
                    }
                    errorMessage += activity + "'";
                    logger.error(errorMessage, exc);
                } finally {
                    flattenerContext.popJsEventCallStack();
                }
            }
        }
    }

    /**
     * Evaluates the <tt>initialize</tt> event scripts for this container.
     */
    public void execInitialize() {
        // A null ref runs every initialize event of this node, whatever its ref.
        execEvent("initialize", null);
    }

    /**
     * Gets the scripts from the node tree by event name and activity.
     *
     * @param activity the activity, for example, initialize, enter, exit, click, etc.
     * @param ref the reference; null or undefined means all model event subnodes of the
     *            current model node.
     * @return the list of script string found
     */
    public List<ScriptString> getScriptsByActivity(String activity, String ref) {
        // Stays null until the first match, so callers get null rather than an empty list.
        List<ScriptString> retVal = null;
        RhinoJsNodeList eventNodes = getNodes();
        if (eventNodes != null) {
            for (int i = 0; i < eventNodes.getLength(); i++) {
                JsNode eventNode = (JsNode) eventNodes.item(i);
                if ("event".equals(eventNode.getProperty("className"))) {
                    String eventActivity = eventNode.retrieveAttribute("activity");
                    String eventRef = eventNode.retrieveAttribute("ref");
                    // An event without an activity attribute matches any requested activity.
                    if (eventActivity == null || activity.equals(eventActivity)) {
                        // A null or literal "undefined" ref, as arrives from script calls, matches
                        // any event. Otherwise the ref must equal the event's ref exactly, so
                        // events without a ref then do not match.
                        if (ref == null || "undefined".equals(ref) || ref.equals(eventRef)) {
                            ScriptString scriptString = ScriptString.createScriptString(eventNode.getChild("script"));
                            // Events that yield no script string are skipped.
                            if (scriptString != null) {
                                if (retVal == null) {
                                    retVal = new ArrayList<ScriptString>();
                                }
                                retVal.add(scriptString);
                            }
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * For a container node, returns <tt>this</tt> node itself.
     *
     * @return this node
     */
    public Object get$() {
        return this;
    }

    /**
     * By default returns an empty string.
     *
     * @return an empty string
     */
    public Object getFormattedValue() {
        return "";
    }

    /**
     * Gets XML node associated with this container widget node.
     *
     * @return the data node or null
     */
    public Object getDataNode() {
        return fetchDataNode(true);
    }

    public Object fetchDataNode(boolean createNewIfNotExists)
    {
        return null;
    }

    /**
     * Sets the fill color for this container model node. The fill color is
     * stored in the border/fill/color model node.
     *
     * @param value the value to set.
     */
    public void setFillColor(String value) {
        JsNode borderNode = (JsNode) get("border", this);
        JsNode fillNode = (JsNode) borderNode.get("fill", borderNode);
        JsNode colorNode = (JsNode) fillNode.get("color", fillNode);
        colorNode.defineProperty("value", value);
    }

    /**
     * Returns the value of this container model node's fill color
     * or null if this value is not defined.
     *
     * @return the value of this node's fill color.
     */
    public String getFillColor() {
        String value = null;
        // A missing border, fill or color level gives null.
        FormNode borderNode = retrieveChild("border");
        if (borderNode != null) {
            FormNode fillNode = borderNode.retrieveChild("fill");
            if (fillNode != null) {
                FormNode colorNode = fillNode.retrieveChild("color");
                if (colorNode != null) {
                    value = colorNode.retrieveAttribute("value");
                }
            }
        }
        return value;
    }

    /**
     * Evaluates the calculation scripts if any and returns the result.
     *
     * @return the result of evaluation of the calculation scripts
     */
    public Object execCalculate() {
        // Each script's result replaces the previous one, so the last script decides. If a script
        // throws, the prior (already normalized) result is kept.
        List<ScriptString> scripts = getCalculationScripts();
        Object result = null;
        if (scripts != null) {
            for (ScriptString script : scripts) {
                try {
                    result = evaluateScript(script);
                } catch (Exception exc) {
                    String errorMessage = "Java Script calculation evaluation failed\n";
                    errorMessage += "XFA form element: " + this.getSomExpression();
                    logger.error(errorMessage, exc);
                }
                // Subforms, undefined values and functions give no calculated value
                if (result == null || this instanceof SubFormPositioner
                        || isUndefined(result) || (result instanceof NativeFunction)) {
                    result = null;
                } else if (result instanceof JsNode) {
                    // A node result is replaced by its rawValue, e.g. a field returning itself
                    // yields its value.
                    result = ((JsNode) result).getProperty("rawValue");
                }
            }
        }
        return result;
    }

    /**
     * Evaluates the validation scripts if any.
     */
    public void execValidate() {
        // Results are discarded; only evaluation errors are logged.
        List<ScriptString> scripts = getValidateScripts();
        if (scripts != null) {
            for (ScriptString script : scripts) {
                try {
                    evaluateScript(script);
                } catch (Exception exc) {
                    String errorMessage = "Java Script validation evaluation failed\n";
                    errorMessage += "XFA form element: " + this.getSomExpression();
                    logger.error(errorMessage, exc);
                }
            }
        }
    }

    /**
     * Gets the expression or codes associated with the calculate event.
     *
     * @return a list containing the event's script
     * @see #getScriptsByActivity
     */
    protected List<ScriptString> getCalculationScripts() {
        // Scripts are collected in child order, which sets their evaluation order in
        // execCalculate.
        List<ScriptString> retVal = null;
        RhinoJsNodeList nodes = getNodes();
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                JsNode calculateNode = (JsNode) nodes.item(i);
                if ("calculate".equals(calculateNode.getProperty("className"))) {
                    ScriptString scriptString = ScriptString.createScriptString(calculateNode.getChild("script"));
                    if (scriptString != null) {
                        if (retVal == null) {
                            retVal = new ArrayList<ScriptString>();
                        }
                        retVal.add(scriptString);
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Gets the expression or codes associated with the validation event.
     *
     * @return a list containing the event's script
     * @see #getScriptsByActivity
     */
    protected List<ScriptString> getValidateScripts() {
        // Null when no validate child yields a script.
        List<ScriptString> retVal = null;
        RhinoJsNodeList nodes = getNodes();
        if (nodes != null) {
            for (int i = 0; i < nodes.getLength(); i++) {
                JsNode validateNode = (JsNode) nodes.item(i);
                if ("validate".equals(validateNode.getProperty("className"))) {
                    ScriptString scriptString = ScriptString.createScriptString(validateNode.getChild("script"));
                    if (scriptString != null) {
                        if (retVal == null) {
                            retVal = new ArrayList<ScriptString>();
                        }
                        retVal.add(scriptString);
                    }
                }
            }
        }
        return retVal;
    }

}

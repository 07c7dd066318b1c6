package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * The script object of an XFA node (form, template, data or model node): attributes and child
 * nodes are its properties, same-named children are collected in a {@link RhinoJsNodeList}, and
 * SOM expressions are resolved from it. Scripts run with the node as <tt>this</tt> and as the
 * innermost scope, so names are looked up in the node, then in its ancestors up to <tt>xfa</tt>.
 */
public class JsNode extends ScriptableObject implements JsTree, FormNode {
    /**
     * Top scope holding the standard JavaScript objects, shared by every node tree.
     */
    static final Scriptable standardScope;
    /**
     * XFA prototypes by class name.
     */
    protected static final Map<String, JsNode> nodes = new ConcurrentHashMap<String, JsNode>();
    /**
     * Prototype of every node.
     */
    protected static final JsNode nodeJsObject;
    public static final JsNode textJsObject;
    private static final List<String> CONTENT_CLASSES = Arrays.asList("text", "integer", "decimal", "float",
            "date", "time", "dateTime", "boolean", "exData");

    static {
        Context cx = Context.enter();
        try {
            standardScope = cx.initStandardObjects(null, true);
        } finally {
            Context.exit();
        }
        nodeJsObject = new JsNode("node");
        nodeJsObject.defineFunctionProperties(new String[] { "resolveNode", "resolveNodes" }, JsNode.class, PERMANENT);
        nodeJsObject.defineProperty("className", JsNode.class, READONLY);
        nodeJsObject.defineProperty("somExpression", JsNode.class, READONLY);
        nodeJsObject.defineProperty("nodes", JsNode.class, READONLY);
        textJsObject = getNotNullXFAPrototype("text");
    }

    protected FlattenerContext flattenerContext;
    protected JsNode parent;
    private String className;
    private RhinoJsNodeList childNodes;
    private Map<Tag, JsInstanceManager> instanceManagers;
    private List<JsNode> followers;

    /**
     * Constructs a node that stands for itself: a prototype or a model root such as <tt>xfa</tt>.
     *
     * @param className the class name
     */
    public JsNode(String className) {
        this.className = className;
        setParentScope(standardScope);
        if (nodeJsObject != null) {
            setPrototype(nodeJsObject);
        }
    }

    /**
     * Constructs a model node below a parent node.
     *
     * @param className the class name
     * @param parent the parent node or null
     */
    protected JsNode(String className, JsNode parent) {
        this(className);
        setParent(parent);
    }

    public JsNode(Tag tag, JsNode parent) {
        this(tag, parent, null);
    }

    /**
     * Constructs a node from a template or data tag; its attributes become properties.
     *
     * @param tag the tag
     * @param parent the parent node or null
     * @param prototype the prototype, or null for the XFA prototype of the tag's class
     */
    public JsNode(Tag tag, JsNode parent, JsNode prototype) {
        this(tag.getName(), parent);
        setPrototype(prototype != null ? prototype : getNotNullXFAPrototype(className));
        for (Map.Entry<String, String> attribute : tag.getAttributes().entrySet()) {
            putOwn(attribute.getKey(), attribute.getValue());
        }
    }

    private void setParent(JsNode parent) {
        this.parent = parent;
        if (parent != null) {
            flattenerContext = parent.flattenerContext;
            setParentScope(parent);
        }
    }

    /**
     * Gets the shared prototype of an XFA class, creating a plain one when none is registered.
     *
     * @param className the XFA class name
     * @return the prototype
     */
    public static JsNode getNotNullXFAPrototype(String className) {
        return nodes.computeIfAbsent(className, JsNode::new);
    }

    @Override
    public String getClassName() {
        return className;
    }

    /**
     * @return the name attribute, or null for an unnamed node
     */
    public String getName() {
        Object name = getOwnProperty("name");
        return name instanceof String ? (String) name : null;
    }

    public JsNode getParent() {
        return parent;
    }

    /**
     * @return the child nodes in document order
     */
    public RhinoJsNodeList getNodes() {
        if (childNodes == null) {
            childNodes = new RhinoJsNodeList();
        }
        return childNodes;
    }

    /**
     * Adds a child node and makes it a property under its name (its class name when unnamed).
     * Same-named children share one node list.
     *
     * @param child the child node
     */
    public void addChild(JsTree child) {
        JsNode node = (JsNode) child;
        getNodes().append(node);
        String key = node.getName() != null ? node.getName() : node.getClassName();
        Object old = super.get(key, this);
        if (old instanceof RhinoJsNodeList) {
            ((RhinoJsNodeList) old).append(node);
        } else if (old instanceof JsNode && old != this) {
            RhinoJsNodeList list = new RhinoJsNodeList();
            list.append(old);
            list.append(node);
            putOwn(key, list);
        } else {
            putOwn(key, node);
        }
        if (node.followers != null) {
            List<JsNode> nodesAfter = node.followers;
            node.followers = null;
            for (JsNode follower : nodesAfter) {
                addChild(follower);
            }
        }
    }

    /**
     * Adds a node after this one in the parent: at once when this node is already there, else
     * right after this node is added.
     *
     * @param node the following node, e.g. the next instance of a subform
     */
    public void addAfterMe(JsNode node) {
        if (parent != null && parent.childNodes != null && parent.childNodes.indexOfCompareReferences(this) != -1) {
            parent.addChild(node);
        } else {
            if (followers == null) {
                followers = new ArrayList<JsNode>();
            }
            followers.add(node);
        }
    }

    /**
     * Adds the script node of a template or data tag, with its subtree.
     *
     * @param tag the tag
     */
    public void addChild(Tag tag) {
        addChild(createNode(tag, this));
    }

    /**
     * Removes a child node from the child list and from its name property.
     *
     * @param child the child node
     */
    public void removeChild(JsTree child) {
        JsNode node = (JsNode) child;
        int index = getNodes().indexOfCompareReferences(node);
        if (index != -1) {
            getNodes().delete(index);
        }
        String key = node.getName() != null ? node.getName() : node.getClassName();
        Object value = super.get(key, this);
        if (value == node) {
            super.delete(key);
        } else if (value instanceof RhinoJsNodeList) {
            RhinoJsNodeList list = (RhinoJsNodeList) value;
            index = list.indexOfCompareReferences(node);
            if (index != -1) {
                list.delete(index);
            }
            if (list.getLength() == 1) {
                putOwn(key, list.get(0));
            }
        }
    }

    /**
     * Moves a child right after another child.
     */
    void moveChildAfter(JsNode node, JsNode anchor) {
        RhinoJsNodeList list = getNodes();
        int from = list.indexOfCompareReferences(node);
        if (from != -1) {
            list.delete(from);
            list.insert(list.indexOfCompareReferences(anchor) + 1, node);
        }
        if (this instanceof Positioner && ((Positioner) this).getChildren().remove(node)) {
            List<Positioner> children = ((Positioner) this).getChildren();
            int index = children.indexOf(anchor);
            children.add(index != -1 ? index + 1 : children.size(), (Positioner) node);
        }
    }

    private static JsNode createNode(Tag tag, JsNode parent) {
        String name = tag.getName();
        if (CONTENT_CLASSES.contains(name)) {
            return new JsContent(tag, parent, getNotNullXFAPrototype(name));
        }
        if ("script".equals(name) && "variables".equals(parent.className)) {
            return new JsScript(tag, parent);
        }
        JsNode node = new JsNode(tag, parent);
        List<Tag> children = tag.getChildren();
        if (children == null || children.isEmpty()) {
            String text = getText(tag);
            if (text != null) {
                node.putOwn("value", text);
            }
        } else {
            for (Tag child : children) {
                node.addChild(child);
            }
        }
        return node;
    }

    /**
     * @return the text content of a template or data tag, or null
     */
    static String getText(Tag tag) {
        if (tag instanceof DataTag) {
            return ((DataTag) tag).getValue();
        }
        return tag instanceof XFATemplateTag ? ((XFATemplateTag) tag).getText() : null;
    }

    /**
     * Gets the first child with the class name or name.
     *
     * @param name the class name or name
     * @return the child or null
     */
    public JsNode getChild(String name) {
        if (childNodes != null) {
            for (int i = 0; i < childNodes.getLength(); i++) {
                JsNode child = (JsNode) childNodes.get(i);
                if (name.equals(child.getClassName()) || name.equals(child.getName())) {
                    return child;
                }
            }
        }
        return null;
    }

    public FormNode retrieveChild(String name) {
        return getChild(name);
    }

    public List<FormNode> retrieveChildren() {
        List<FormNode> result = new ArrayList<FormNode>();
        if (childNodes != null) {
            for (Object child : childNodes) {
                result.add((FormNode) child);
            }
        }
        return result;
    }

    public List<FormNode> retrieveChildren(String name) {
        List<FormNode> result = new ArrayList<FormNode>();
        for (FormNode child : retrieveChildren()) {
            if (name.equals(((JsNode) child).getClassName()) || name.equals(((JsNode) child).getName())) {
                result.add(child);
            }
        }
        return result;
    }

    public String retrieveAttribute(String name) {
        Object value = getOwnProperty(name);
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? Context.toString(value) : null;
    }

    public Map<String, String> retrieveAttributes() {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        for (Object id : getIds()) {
            if (id instanceof String) {
                String value = retrieveAttribute((String) id);
                if (value != null) {
                    attributes.put((String) id, value);
                }
            }
        }
        return attributes;
    }

    public String retrieveTagName() {
        return getClassName();
    }

    public FormNode retrieveParent() {
        return parent;
    }

    /**
     * @return the name, or the class name for an unnamed node
     */
    public String retrieveName() {
        String name = getName();
        return name != null ? name : className;
    }

    public JsInstanceManager getInstanceManagerByTemplate(Tag template) {
        return instanceManagers != null ? instanceManagers.get(template) : null;
    }

    public void addInstanceManagerForTemplate(XFATemplateTag template, JsInstanceManager instanceManager) {
        if (instanceManagers == null) {
            instanceManagers = new IdentityHashMap<Tag, JsInstanceManager>();
        }
        instanceManagers.put(template, instanceManager);
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object result = super.get(name, start);
        // "line[2]" and "line[*]" name a child instance or all of them.
        if (result == NOT_FOUND && start == this && name != null && name.endsWith("]")) {
            RhinoJsNodeList found = searchNodes(name, false);
            if (found.getLength() > 0) {
                return name.endsWith("[*]") ? found : found.get(0);
            }
        }
        return result;
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // Joined script strings arrive as ConsString; they are kept as plain strings.
        if (value instanceof CharSequence) {
            value = value.toString();
        }
        super.put(name, start, value);
        if (start == this && name != null) {
            putCallback(name, value);
        }
    }

    /**
     * Called after a property of this node was set.
     *
     * @param name the property name
     * @param value the new value
     */
    protected void putCallback(String name, Object value) {
    }

    /**
     * Stores an own property without the put hooks of subclasses.
     */
    void putOwn(String name, Object value) {
        super.put(name, this, value);
    }

    /**
     * Defines or replaces a property of this node, without the put hooks of subclasses.
     *
     * @param name the property name
     * @param value the value
     */
    public void defineProperty(String name, Object value) {
        putOwn(name, value);
    }

    /**
     * Defines a property that scripts cannot delete; a node whose prototype this is sees it as
     * default value.
     *
     * @param name the property name
     * @param value the value
     */
    public void defineConstantProperty(String name, Object value) {
        putOwn(name, value);
        setAttributes(name, PERMANENT);
    }

    /**
     * @return the own property value, or null
     */
    public Object getOwnProperty(String name) {
        if (name == null) {
            return null;
        }
        Object value = super.get(name, this);
        return value == NOT_FOUND ? null : unwrap(value);
    }

    /**
     * @return the property value looked up through the prototypes, or null
     */
    public Object getProperty(String name) {
        Object value = getProperty(this, name);
        return value == NOT_FOUND ? null : unwrap(value);
    }

    public String getStringProperty(String name) {
        Object value = getProperty(name);
        return value == null ? null : Context.toString(value);
    }

    /**
     * Turns script values into Java values: wrappers are unwrapped, strings joined, undefined is null.
     */
    public static Object unwrap(Object value) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return isUndefined(value) ? null : value;
    }

    public static boolean isUndefined(Object value) {
        return value == null || value == NOT_FOUND || Undefined.isUndefined(value);
    }

    public Object evaluateScript(ScriptString script) {
        return evaluateScript(script.content);
    }

    /**
     * Evaluates a script with this node as <tt>this</tt> and as the innermost scope; a positioner
     * is the flattener's current node meanwhile.
     *
     * @param script the JavaScript source
     * @return the value of the script
     */
    public Object evaluateScript(String script) {
        Positioner caller = null;
        boolean setCurrent = flattenerContext != null && this instanceof Positioner;
        if (setCurrent) {
            caller = flattenerContext.getCurrentNode();
            flattenerContext.setCurrentNode((Positioner) this);
        }
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            return unwrap(cx.evaluateString(this, script, className, 1, null));
        } finally {
            Context.exit();
            if (setCurrent) {
                flattenerContext.setCurrentNode(caller);
            }
        }
    }

    public String getSomExpression() {
        if (parent == null) {
            return this instanceof JsXfa ? "xfa" : retrieveName();
        }
        String name = getName();
        int index = 0;
        RhinoJsNodeList siblings = parent.getNodes();
        for (int i = 0; i < siblings.getLength(); i++) {
            JsNode sibling = (JsNode) siblings.get(i);
            if (sibling == this) {
                break;
            }
            if (name != null ? name.equals(sibling.getName())
                    : sibling.getName() == null && getClassName().equals(sibling.getClassName())) {
                index++;
            }
        }
        return parent.getSomExpression() + "." + (name != null ? name : "#" + getClassName()) + "[" + index + "]";
    }

    public JsTree resolveNode(String somExpression) {
        return resolveNodeInt(somExpression);
    }

    public RhinoJsNodeList resolveNodes(String somExpression) {
        return resolveNodesInt(somExpression);
    }

    public JsTree resolveNodeInt(String somExpression) {
        return searchNode(somExpression, true);
    }

    public RhinoJsNodeList resolveNodesInt(String somExpression) {
        return searchNodes(somExpression, true);
    }

    /**
     * Resolves a SOM expression from this node.
     *
     * @param somExpression the SOM expression
     * @param searchAncestors whether an unqualified first name is also looked for from the ancestors
     * @return the first node found, or null
     */
    public JsTree searchNode(String somExpression, boolean searchAncestors) {
        RhinoJsNodeList found = searchNodes(somExpression, searchAncestors);
        return found.getLength() > 0 ? (JsTree) found.get(0) : null;
    }

    /**
     * Resolves a SOM expression from this node to every node it names.
     *
     * @param somExpression the SOM expression
     * @param searchAncestors whether an unqualified first name is also looked for from the ancestors
     * @return the nodes found, possibly none
     */
    public RhinoJsNodeList searchNodes(String somExpression, boolean searchAncestors) {
        RhinoJsNodeList result = new RhinoJsNodeList();
        if (somExpression == null || somExpression.trim().isEmpty()) {
            return result;
        }
        List<String> segments = splitSom(somExpression.trim());
        List<JsNode> current = new ArrayList<JsNode>();
        String first = segments.get(0);
        JsNode root = resolveRoot(first);
        if (root != null) {
            current.add(root);
            segments.remove(0);
        } else if (first.startsWith("!")) {
            JsNode xfa = getXfa();
            root = xfa != null ? xfa.getChild("datasets") : null;
            if (root == null) {
                return result;
            }
            current.add(root);
            segments.set(0, first.substring(1));
        } else if (first.startsWith("#") && segments.size() == 1 && (root = findById(first.substring(1))) != null) {
            result.append(root);
            return result;
        } else {
            // The first name is looked for below this node, then as this node, then from each ancestor.
            for (JsNode node = this; node != null && current.isEmpty(); node = searchAncestors ? node.parent : null) {
                current.addAll(matchChildren(node, first));
                if (current.isEmpty() && nameMatches(node, parseName(first)) && indexOf(first) <= 0) {
                    current.add(node);
                }
            }
            segments.remove(0);
        }
        boolean descendants = false;
        for (String segment : segments) {
            if (segment.isEmpty()) {
                descendants = true;
                continue;
            }
            List<JsNode> next = new ArrayList<JsNode>();
            for (JsNode node : current) {
                next.addAll(descendants ? matchDescendants(node, segment) : matchChildren(node, segment));
            }
            descendants = false;
            current = next;
        }
        for (JsNode node : current) {
            result.append(node);
        }
        return result;
    }

    /**
     * Resolves a SOM expression from this node, looking for its first name in all descendants.
     *
     * @param somExpression the SOM expression
     * @return the first node found, or null
     */
    public JsTree searchNodeDown(String somExpression) {
        JsTree found = searchNode(somExpression, false);
        if (found == null && somExpression != null && !somExpression.startsWith("$")
                && !somExpression.startsWith("!") && !somExpression.startsWith("xfa.")) {
            found = searchNode("$.." + somExpression, false);
        }
        return found;
    }

    /**
     * @return the first descendant, in document order, of the class, or null
     */
    public JsTree searchNodeByClassName(String className) {
        List<JsNode> found = matchDescendants(this, "#" + className);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsNode resolveRoot(String segment) {
        String name = parseName(segment);
        if ("$".equals(name) || "this".equals(name)) {
            return this;
        }
        if ("xfa".equals(name) || name.startsWith("$")) {
            JsNode xfa = getXfa();
            if (xfa == null || "xfa".equals(name)) {
                return xfa;
            }
            Object root = xfa.getProperty(name);
            if (!(root instanceof JsNode)) {
                root = xfa.getProperty(name.substring(1));
            }
            return root instanceof JsNode ? (JsNode) root : null;
        }
        return null;
    }

    private JsNode getXfa() {
        JsNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        if (!(node instanceof JsXfa) && flattenerContext != null && flattenerContext.getDomPositioner() != null
                && flattenerContext.getDomPositioner() != this) {
            return ((JsNode) flattenerContext.getDomPositioner()).getXfa();
        }
        return node instanceof JsXfa ? node : null;
    }

    private JsNode findById(String id) {
        if (id.equals(getOwnProperty("id"))) {
            return this;
        }
        for (int i = 0; childNodes != null && i < childNodes.getLength(); i++) {
            JsNode found = ((JsNode) childNodes.get(i)).findById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Splits a SOM expression at its dots; ".." gives an empty segment. Dots in brackets are kept.
     */
    private static List<String> splitSom(String som) {
        List<String> segments = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < som.length(); i++) {
            char c = som.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '.' && depth == 0) {
                segments.add(som.substring(start, i).trim());
                start = i + 1;
            }
        }
        segments.add(som.substring(start).trim());
        return segments;
    }

    private static String parseName(String segment) {
        int bracket = segment.indexOf('[');
        return (bracket == -1 ? segment : segment.substring(0, bracket)).trim();
    }

    /**
     * @return the index of a segment: 0 when it has none, -1 for [*]
     */
    private static int indexOf(String segment) {
        int bracket = segment.indexOf('[');
        if (bracket == -1) {
            return 0;
        }
        String index = segment.substring(bracket + 1, segment.lastIndexOf(']')).trim();
        if ("*".equals(index)) {
            return -1;
        }
        try {
            return Integer.parseInt(index);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean nameMatches(JsNode node, String name) {
        return name.startsWith("#") ? name.substring(1).equals(node.getClassName()) : name.equals(node.getName());
    }

    private static List<JsNode> select(List<JsNode> matches, String segment) {
        int index = indexOf(segment);
        if (index == -1) {
            return matches;
        }
        List<JsNode> selected = new ArrayList<JsNode>();
        if (index < matches.size()) {
            selected.add(matches.get(index));
        }
        return selected;
    }

    private static List<JsNode> matchChildren(JsNode node, String segment) {
        String name = parseName(segment);
        List<JsNode> matches = new ArrayList<JsNode>();
        if (name.startsWith("#")) {
            for (int i = 0; node.childNodes != null && i < node.childNodes.getLength(); i++) {
                JsNode child = (JsNode) node.childNodes.get(i);
                if (nameMatches(child, name)) {
                    matches.add(child);
                }
            }
        } else {
            Object value = node.get(name, node);
            if (value instanceof RhinoJsNodeList) {
                for (Object item : (RhinoJsNodeList) value) {
                    matches.add((JsNode) item);
                }
            } else if (value instanceof JsNode && value != node) {
                matches.add((JsNode) value);
            }
        }
        return select(matches, segment);
    }

    private static List<JsNode> matchDescendants(JsNode node, String segment) {
        List<JsNode> matches = new ArrayList<JsNode>();
        collectDescendants(node, parseName(segment), matches);
        return select(matches, segment);
    }

    private static void collectDescendants(JsNode node, String name, List<JsNode> matches) {
        for (int i = 0; node.childNodes != null && i < node.childNodes.getLength(); i++) {
            JsNode child = (JsNode) node.childNodes.get(i);
            if (nameMatches(child, name)) {
                matches.add(child);
            }
            collectDescendants(child, name, matches);
        }
    }
}

package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.util.ArrayList;
import java.util.List;

/**
 * The instance manager of a subform template within its parent, named "_" + the subform's name:
 * count, min and max of the instances, and adding and removing instances.
 */
public class JsInstanceManager extends JsNode {
    private static final JsNode instanceManagerJsObject = new JsNode("instanceManager");

    static {
        instanceManagerJsObject.defineProperty("count", JsInstanceManager.class, READONLY);
        instanceManagerJsObject.defineProperty("min", JsInstanceManager.class, READONLY);
        instanceManagerJsObject.defineProperty("max", JsInstanceManager.class, READONLY);
        instanceManagerJsObject.defineFunctionProperties(new String[] { "setInstances", "addInstance", "removeInstance" },
                JsInstanceManager.class, PERMANENT);
    }

    private final XFATemplateTag template;
    private int count;

    public JsInstanceManager(XFATemplateTag template, JsNode parent, FlattenerContext flattenerContext) {
        super("instanceManager", parent);
        this.template = template;
        this.flattenerContext = flattenerContext;
        setPrototype(instanceManagerJsObject);
        String name = template.getAttributes().get("name");
        if (name != null) {
            putOwn("name", "_" + name);
        }
    }

    public Integer getCount() {
        return count;
    }

    public Integer getMin() {
        return template.getMinOccur();
    }

    /**
     * @return the maximum number of instances; Integer.MAX_VALUE when unbounded
     */
    public Integer getMax() {
        int max = template.getMaxOccur();
        return max < 0 ? Integer.MAX_VALUE : max;
    }

    public void incCount() {
        count++;
    }

    public void decCount() {
        if (count > 0) {
            count--;
        }
    }

    public void resetCount() {
        count = 0;
    }

    /**
     * Adds an instance after the existing ones, bound to the parent's data when asked.
     *
     * @param bind whether the new instance is merged with data
     * @return the new instance, or null when max is reached
     */
    public Object addInstance(boolean bind) {
        if (flattenerContext == null || flattenerContext.getFormBuilder() == null) {
            return null;
        }
        List<JsNode> instances = getInstances();
        JsNode instance = flattenerContext.getFormBuilder().addSubformInstance(template, parent,
                bind && parent instanceof Positioner ? ((Positioner) parent).getData() : null);
        if (instance != null && !instances.isEmpty()) {
            parent.moveChildAfter(instance, instances.get(instances.size() - 1));
        }
        return instance;
    }

    /**
     * Removes the instance at the index.
     *
     * @param index the index among the instances
     */
    public void removeInstance(int index) {
        List<JsNode> instances = getInstances();
        if (index >= 0 && index < instances.size()) {
            JsNode instance = instances.get(index);
            parent.removeChild(instance);
            decCount();
        }
    }

    /**
     * Adds or removes instances at the end until there are as many as asked (within min and max).
     *
     * @param number the number of instances
     */
    public void setInstances(int number) {
        while (count < number && addInstance(true) != null) {
            // one more
        }
        while (count > Math.max(number, 0) && !getInstances().isEmpty()) {
            removeInstance(getInstances().size() - 1);
        }
    }

    private List<JsNode> getInstances() {
        List<JsNode> instances = new ArrayList<JsNode>();
        RhinoJsNodeList siblings = parent.getNodes();
        for (int i = 0; i < siblings.getLength(); i++) {
            Object sibling = siblings.get(i);
            if (sibling instanceof Positioner && ((Positioner) sibling).getTemplate() == template) {
                instances.add((JsNode) sibling);
            }
        }
        return instances;
    }
}

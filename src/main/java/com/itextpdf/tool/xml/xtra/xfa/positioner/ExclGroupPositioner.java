/*
 * Gives a group of radio buttons a single value. Reading rawValue through scripts finds the on
 * value of the first field that is on, and writing it sets every field to its own on or off value.
 * Nothing is stored on the group; the child fields hold the state. ValueResolver also keeps the
 * buttons exclusive when one child is turned on, and its flag stops the two directions from
 * setting each other off while children are being set.
 */
package com.itextpdf.tool.xml.xtra.xfa.positioner;

import com.itextpdf.tool.xml.xtra.xfa.element.CheckButtonElement;
import com.itextpdf.tool.xml.xtra.xfa.js.JsContainer;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import org.mozilla.javascript.Scriptable;

/**
 * An exclusion group of radio buttons: its value is the on value of the button that is on, and
 * setting it turns that button on and the others off.
 */
public class ExclGroupPositioner extends SubFormPositioner {
    /**
     * Script prototype shared by all exclusion groups.
     */
    protected static final JsContainer exclGroupJsObject = new JsContainer("exclGroup");

    private final ValueResolver valueResolver = new ValueResolver();

    public ExclGroupPositioner(XFATemplateTag templateHandler, DataTag nodeHandler, FlattenerContext flattenerContext, JsNode parent) {
        super(templateHandler, nodeHandler, flattenerContext, parent);
        setPrototype(exclGroupJsObject);
    }

    @Override
    public String getClassName() {
        return "exclGroup";
    }

    public ValueResolver getValueResolver() {
        return valueResolver;
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Reads of rawValue on the group itself are computed from the children each time; other
        // names, and reads through a prototype, use the normal lookup.
        if ("rawValue".equals(name) && start == this) {
            return getRawValue();
        }
        return super.get(name, start);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        if ("rawValue".equals(name) && start == this) {
            // Writes of rawValue are not stored on the group; they set the children instead.
            valueResolver.propagateValueFromParentToChildren(value);
        } else {
            super.put(name, start, value);
        }
    }

    @Override
    public Object getRawValue() {
        // Children that are not fields are skipped; the first field in child order whose value is
        // its on value wins, and null means no button is on.
        for (Positioner child : childElements) {
            if (child instanceof FieldPositioner) {
                Object value = child.getRawValue();
                if (value != null && ((FieldPositioner) child).correspondsToOnValue(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the group's buttons exclusive: a button turned on turns the others off.
     */
    public class ValueResolver {
        /**
         * True while this resolver is setting children; a child-to-parent call made meanwhile
         * returns at once.
         */
        private boolean propagating;

        public void propagateValueFromChildToParent(Object value, Object prevValue, FieldPositioner child) {
            // Turning a button off, or a value that is not the child's on value, leaves the
            // siblings as they are.
            if (propagating || !child.correspondsToOnValue(value)) {
                return;
            }
            propagating = true;
            try {
                for (Positioner sibling : childElements) {
                    // Only siblings that are currently on are switched, each to its own off value.
                    if (sibling != child && sibling instanceof FieldPositioner
                            && ((FieldPositioner) sibling).correspondsToOnValue(sibling.getRawValue())) {
                        ((FieldPositioner) sibling).setRawValue(CheckButtonElement.getItemValue(sibling.getTemplate(), CheckButtonElement.OFF));
                    }
                }
            } finally {
                // Reset in finally, so a failing setRawValue does not leave the resolver blocked.
                propagating = false;
            }
        }

        /**
         * Turns on the button whose on value equals the value and turns the others off.
         */
        public void propagateValueFromParentToChildren(Object value) {
            propagating = true;
            try {
                for (Positioner child : childElements) {
                    if (child instanceof FieldPositioner) {
                        FieldPositioner field = (FieldPositioner) child;
                        // Null turns every field off; if two fields share the on value, both end
                        // up on.
                        field.setRawValue(value != null && field.correspondsToOnValue(value) ? value
                                : CheckButtonElement.getItemValue(field.getTemplate(), CheckButtonElement.OFF));
                    }
                }
            } finally {
                propagating = false;
            }
        }
    }
}

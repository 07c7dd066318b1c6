package com.itextpdf.tool.xml.xtra.xfa;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the state a form packet saved (field values and presence) to the built form. Each
 * form node is matched to the form-packet node with the same element name and name at the same
 * place: the n-th same-named sibling of a node matches the n-th such sibling in the packet.
 */
public class XFAFormStateApplier {

    private final Positioner formDomPositioner;
    private final XFATemplateTag formDom;

    /**
     * @param formDomPositioner the root subform of the built form
     * @param formDom the form packet's root, whose first child is the root subform
     */
    public XFAFormStateApplier(Positioner formDomPositioner, XFATemplateTag formDom) {
        this.formDomPositioner = formDomPositioner;
        this.formDom = formDom;
    }

    public void applyFormState() {
        apply(formDomPositioner, formDom.getChildren().get(0));
    }

    private void apply(Positioner positioner, Tag formTag) {
        String presence = formTag.getAttributes().get("presence");
        if (presence != null) {
            positioner.put("presence", positioner, presence);
        }
        if ("field".equals(formTag.getName())) {
            Tag value = formTag.getChild("value", formTag.getNameSpace());
            if (value != null && value.hasChildren() && value.getChildren().get(0) instanceof XFATemplateTag) {
                String text = ((XFATemplateTag) value.getChildren().get(0)).getText();
                positioner.put("rawValue", positioner, text == null || text.isEmpty() ? null : text);
            }
        }
        Map<String, Integer> seen = new HashMap<String, Integer>();
        for (Positioner child : positioner.getChildren()) {
            Tag template = child.getTemplate();
            String key = template.getName() + "/" + template.getAttributes().get("name");
            int index = seen.containsKey(key) ? seen.get(key) + 1 : 0;
            seen.put(key, index);
            Tag match = find(formTag, template, index);
            if (match != null) {
                apply(child, match);
            }
        }
    }

    /**
     * @return the index-th child of formTag with the element name and name of template, or null
     */
    private static Tag find(Tag formTag, Tag template, int index) {
        String name = template.getAttributes().get("name");
        for (Tag child : formTag) {
            if (child.getName().equals(template.getName())
                    && (name == null ? child.getAttributes().get("name") == null
                    : name.equals(child.getAttributes().get("name"))) && index-- == 0) {
                return child;
            }
        }
        return null;
    }
}

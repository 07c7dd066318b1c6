/*
 * Resolves a container's leader and trailer references to template subforms once, at construction,
 * then counts how often each is handed out. The current getters return an element only while its
 * occur limit allows another use; the next getters first count one use and then ask the same
 * question. Once a template's occur max is reached, it gives null from then on. Both parent
 * getters return the positioner given to the constructor.
 */
package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

/**
 * The overflow leader and trailer of a container. Each is used once per content area the
 * container overflows into; a template with an occur max stops after that many uses.
 */
public class OverflowConditions {

    private final Positioner parent;
    private final TrailerLeaderElement leader;
    private final TrailerLeaderElement trailer;
    private int leaderUses;
    private int trailerUses;

    public OverflowConditions(Positioner parent, String leaderRef, String trailerRef) {
        this.parent = parent;
        Tag root = parent.getTemplate();
        // Climbs to the root so the lookup covers the whole template tree, not just this
        // container's part.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        leader = create(root, leaderRef);
        trailer = create(root, trailerRef);
    }

    private static TrailerLeaderElement create(Tag root, String ref) {
        if (ref == null || ref.trim().isEmpty()) {
            return null;
        }
        ref = ref.trim();
        // A reference starting with # is matched against id, anything else against name, using the
        // key refKey gives: c for a.b.c.
        Tag found = find(root, ref.startsWith("#") ? "id" : "name", PageSet.refKey(ref));
        // A blank reference, no match, or a match that is not a template tag gives null.
        return found instanceof XFATemplateTag ? new TrailerLeaderElement((XFATemplateTag) found) : null;
    }

    private static Tag find(Tag tag, String attribute, String value) {
        // Depth first, this returns the first subform or subformSet in document order whose
        // attribute equals the value; other tags are searched through but never match.
        if (("subform".equals(tag.getName()) || "subformSet".equals(tag.getName()))
                && value.equals(tag.getAttributes().get(attribute))) {
            return tag;
        }
        for (Tag child : tag.getChildren()) {
            Tag found = find(child, attribute, value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return leader == null && trailer == null;
    }

    private static boolean available(TrailerLeaderElement element, int uses) {
        if (element == null) {
            return false;
        }
        XFATemplateTag tag = element.getFormTag();
        // Without an occur child the element is always available; with a max of 2, the current
        // getter returns it at 0 uses, the first next call at 1, and the second next call at 2
        // returns null.
        return tag.getChild("occur", "", false) == null || uses < tag.getMaxOccur();
    }

    public TrailerLeaderElement getCurrentLeader() {
        return available(leader, leaderUses) ? leader : null;
    }

    public TrailerLeaderElement getCurrentTrailer() {
        return available(trailer, trailerUses) ? trailer : null;
    }

    public TrailerLeaderElement getNextLeader() {
        // The count rises even when the result is null, and nothing here ever lowers it.
        leaderUses++;
        return getCurrentLeader();
    }

    public TrailerLeaderElement getNextTrailer() {
        trailerUses++;
        return getCurrentTrailer();
    }

    public Positioner getLeaderParent() {
        return parent;
    }

    public Positioner getTrailerParent() {
        return parent;
    }
}

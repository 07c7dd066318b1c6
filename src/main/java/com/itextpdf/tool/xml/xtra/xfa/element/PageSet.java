package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.tool.xml.xtra.xfa.js.JsInstanceManager;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.js.JsTree;
import com.itextpdf.tool.xml.xtra.xfa.positioner.SubFormPositioner;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.util.ArrayList;
import java.util.List;

/**
 * The page set: picks the page area of every page. Page areas are used in document order, each
 * as often as its occur allows (unlimited without one); a paginated page set picks by
 * pagePosition and oddOrEven instead. Breaks may name a page area or content area to go to.
 */
public class PageSet extends SubFormPositioner {

    private final List<Object> members = new ArrayList<Object>();
    private PageArea currentPageArea;

    public PageSet(XFATemplateTag templateHandler, JsNode parent, FlattenerContext flattenerContext) {
        super(templateHandler, null, flattenerContext, parent);
    }

    @Override
    public void addChild(JsTree child) {
        super.addChild(child);
        if (child instanceof PageArea || child instanceof PageSet) {
            members.add(child);
        }
    }

    @Override
    public String getClassName() {
        return "pageSet";
    }

    /**
     * The page areas in document order, nested page sets included, one per template.
     */
    public List<PageArea> getPageAreas() {
        List<PageArea> result = new ArrayList<PageArea>();
        for (Object member : members) {
            List<PageArea> areas = member instanceof PageSet ? ((PageSet) member).getPageAreas()
                    : java.util.Collections.singletonList((PageArea) member);
            for (PageArea area : areas) {
                boolean known = false;
                for (PageArea r : result) {
                    known |= r.getTemplate() == area.getTemplate();
                }
                if (!known) {
                    result.add(area);
                }
            }
        }
        return result;
    }

    /**
     * The id a target names ("#id"), else the last name of its SOM expression.
     */
    static String refKey(String target) {
        return target.startsWith("#") ? target.substring(1) : target.substring(target.lastIndexOf('.') + 1);
    }

    private PageArea findPageArea(String target) {
        String key = refKey(target);
        for (PageArea area : getPageAreas()) {
            if (key.equals(area.getTemplateId()) || key.equals(area.getTemplate().retrieveAttribute("name"))) {
                return area;
            }
        }
        return null;
    }

    private ContentArea findContentArea(String target) {
        String key = refKey(target);
        List<PageArea> areas = getPageAreas();
        if (currentPageArea != null) {
            areas.add(0, currentPageArea);
        }
        for (PageArea area : areas) {
            for (ContentArea contentArea : area.getContentAreas()) {
                if (key.equals(contentArea.getId()) || key.equals(contentArea.getTemplate().retrieveAttribute("name"))) {
                    return contentArea;
                }
            }
        }
        return null;
    }

    public boolean isDuplexPagination() {
        if ("duplexPaginated".equals(template.retrieveAttribute("relation"))) {
            return true;
        }
        for (Object member : members) {
            if (member instanceof PageSet && ((PageSet) member).isDuplexPagination()) {
                return true;
            }
        }
        return false;
    }

    private boolean isPaginated() {
        String relation = template.retrieveAttribute("relation");
        return "duplexPaginated".equals(relation) || "simplexPaginated".equals(relation);
    }

    public PageArea getCurrentPageArea() {
        return currentPageArea;
    }

    public void setCurrentPageArea(PageArea pageArea) {
        currentPageArea = pageArea;
    }

    /**
     * The target type; an overflow target names a content area or a page area.
     */
    private String typeOf(BreakConditions breakConditions) {
        String type = breakConditions.getType();
        if (type == null || "auto".equals(type)) {
            String target = breakConditions.getTarget();
            type = findContentArea(target) != null ? "contentArea" : findPageArea(target) != null ? "pageArea" : type;
        }
        return type;
    }

    /**
     * The content area layout goes on in: the targeted one, else the next one of the current page
     * area. It is the current one again when a new page of the same page area is needed.
     */
    public ContentArea nextContentArea(BreakConditions breakConditions) {
        if (currentPageArea == null) {
            return null;
        }
        ContentArea current = currentPageArea.getCurrentContentArea();
        boolean applies = breakConditions != null && breakConditions.evaluate();
        if (applies && breakConditions.getTarget() != null) {
            String type = typeOf(breakConditions);
            if ("contentArea".equals(type)) {
                ContentArea target = findContentArea(breakConditions.getTarget());
                if (target != null) {
                    boolean here = target.getPageArea().getTemplate() == currentPageArea.getTemplate();
                    int index = here ? currentPageArea.getContentAreas().indexOf(equivalent(target)) : -1;
                    return !here ? target : index > currentPageArea.getCurrentContentAreaInd() ? equivalent(target) : current;
                }
            } else if ("pageArea".equals(type)) {
                PageArea target = findPageArea(breakConditions.getTarget());
                if (target != null && target.getTemplate() != currentPageArea.getTemplate()) {
                    return target.getContentAreas().isEmpty() ? null : target.getContentAreas().get(0);
                }
            }
            return current;
        }
        if (applies && breakConditions.getType() != null && !"auto".equals(breakConditions.getType())) {
            return current;
        }
        int index = currentPageArea.getCurrentContentAreaInd();
        if (index + 1 < currentPageArea.getContentAreas().size()) {
            return currentPageArea.getContentAreas().get(index + 1);
        }
        PageArea next = pickNext(-1, false);
        if (next == null || next.getTemplate() == currentPageArea.getTemplate() || next.getContentAreas().isEmpty()) {
            return current;
        }
        return next.getContentAreas().get(0);
    }

    private ContentArea equivalent(ContentArea contentArea) {
        int index = contentArea.getPageArea().indexOf(contentArea);
        return index >= 0 && index < currentPageArea.getContentAreas().size() ? currentPageArea.getContentAreas().get(index) : contentArea;
    }

    /**
     * Picks the page area of the next page (pageNumber) and makes it current, its first content
     * area current unless the break or the given content area says otherwise.
     */
    public PageArea nextPageArea(BreakConditions breakConditions, ContentArea nextContentArea, int pageNumber) {
        PageArea target = null;
        int contentAreaIndex = 0;
        if (breakConditions != null && breakConditions.evaluate() && breakConditions.getTarget() != null) {
            String type = typeOf(breakConditions);
            if ("pageArea".equals(type)) {
                target = findPageArea(breakConditions.getTarget());
            } else if ("contentArea".equals(type)) {
                ContentArea contentArea = findContentArea(breakConditions.getTarget());
                if (contentArea != null) {
                    target = contentArea.getPageArea().getOriginal();
                    contentAreaIndex = Math.max(0, contentArea.getPageArea().indexOf(contentArea));
                }
            }
        }
        if (target == null && nextContentArea != null && currentPageArea != null
                && nextContentArea.getPageArea().getTemplate() != currentPageArea.getTemplate()) {
            target = nextContentArea.getPageArea().getOriginal();
            contentAreaIndex = Math.max(0, target.indexOf(nextContentArea));
        }
        if (target == null) {
            target = pickNext(pageNumber, true);
        }
        if (target != null) {
            target = target.getOriginal();
            target.setOccured(target.getOccured() + 1);
            target.setCurrentContentAreaInd(contentAreaIndex);
        }
        currentPageArea = target;
        return target;
    }

    /**
     * The page area the next page uses without a break: for a paginated page set the first that
     * fits the page number, else the current one while it may occur again, then the following
     * ones; when all are used up the page set starts over.
     */
    private PageArea pickNext(int pageNumber, boolean mayRestart) {
        List<PageArea> areas = getPageAreas();
        if (areas.isEmpty()) {
            return null;
        }
        if (isPaginated() && pageNumber > 0) {
            for (PageArea area : areas) {
                if (area.canOccur() && area.matchesPage(pageNumber)) {
                    return area;
                }
            }
        }
        int start = 0;
        if (currentPageArea != null) {
            for (int i = 0; i < areas.size(); i++) {
                if (areas.get(i).getTemplate() == currentPageArea.getTemplate()) {
                    start = i;
                }
            }
        }
        for (int i = start; i < areas.size(); i++) {
            if (areas.get(i).canOccur()) {
                return areas.get(i);
            }
        }
        if (!mayRestart) {
            return areas.get(0);
        }
        for (PageArea area : areas) {
            area.setOccured(0);
        }
        return areas.get(0);
    }

    /**
     * The page area of a blank page padding a duplex document: one marked blank for that side of
     * the sheet, else any for that side, else the previous one.
     */
    public PageArea nextBlankPageArea(PageArea previousPageArea, int pageNumber) {
        PageArea sideMatch = null;
        for (PageArea area : getPageAreas()) {
            if (area.matchesOddOrEven(pageNumber)) {
                if ("blank".equals(area.getTemplate().retrieveAttribute("blankOrNotBlank"))) {
                    return area;
                }
                sideMatch = sideMatch == null ? area : sideMatch;
            }
        }
        return sideMatch != null ? sideMatch : previousPageArea;
    }

    /**
     * The page area meant for the last page (pagePosition last), or null.
     */
    public PageArea findPageAreaWithLastPagePosition() {
        for (PageArea area : getPageAreas()) {
            if ("last".equals(area.getTemplate().retrieveAttribute("pagePosition"))) {
                return area;
            }
        }
        return null;
    }

    /**
     * Builds another instance of the current page area for one more page and makes it current.
     */
    public PageArea getNewInstanceOfCurrentPageArea() {
        PageArea current = currentPageArea;
        if (current == null) {
            return null;
        }
        SubFormPositioner owner = current.getParent() instanceof SubFormPositioner ? (SubFormPositioner) current.getParent() : this;
        JsInstanceManager instanceManager = owner.getInstanceManagerByTemplate(current.getTemplate());
        if (instanceManager != null) {
            instanceManager.decCount();
        }
        Object built = flattenerContext.getFormBuilder().buildSubForm(current.getTemplate(), current.getData(), owner);
        if (built instanceof PageArea) {
            PageArea copy = (PageArea) built;
            copy.setOriginal(current.getOriginal());
            copy.setCurrentContentAreaInd(current.getCurrentContentAreaInd());
            currentPageArea = copy;
        }
        return currentPageArea;
    }
}

package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.Rectangle;
import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.positioner.SubFormPositioner;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.util.ArrayList;
import java.util.List;

/**
 * A page area: the page size from its medium, its content areas and the fixed content drawn on
 * every page it is used for. Instances made for later pages share the occurrence count of the
 * first one.
 */
public class PageArea extends SubFormPositioner {

    private final List<ContentArea> contentAreas = new ArrayList<ContentArea>();
    private int currentContentAreaInd;
    private PageArea original = this;
    private int occured;
    private Integer maxOccur;

    public PageArea(XFATemplateTag templateHandler, JsNode parent, DataTag nodeHandler, FlattenerContext flattenerContext) {
        super(templateHandler, nodeHandler, flattenerContext, parent);
    }

    @Override
    public void addChild(Tag tag) {
        if ("contentArea".equals(tag.getName()) && tag instanceof XFATemplateTag) {
            ContentArea contentArea = new ContentArea((XFATemplateTag) tag, this);
            contentAreas.add(contentArea);
            addChild(contentArea);
        } else {
            super.addChild(tag);
        }
    }

    @Override
    public String getClassName() {
        return "pageArea";
    }

    /**
     * Page areas are laid out on the page: their top left corner is the page's.
     */
    @Override
    public void place() {
        place(0f, getPageSize().getHeight());
    }

    public List<ContentArea> getContentAreas() {
        return contentAreas;
    }

    public ContentArea getCurrentContentArea() {
        return contentAreas.isEmpty() ? null : contentAreas.get(Math.min(currentContentAreaInd, contentAreas.size() - 1));
    }

    public void setCurrentContentArea(ContentArea contentArea) {
        int index = indexOf(contentArea);
        if (index < 0 && contentArea != null && contentArea.getPageArea().getTemplate() == template) {
            index = contentArea.getPageArea().indexOf(contentArea);
        }
        currentContentAreaInd = Math.max(index, 0);
    }

    public int indexOf(ContentArea contentArea) {
        return contentAreas.indexOf(contentArea);
    }

    public int getCurrentContentAreaInd() {
        return currentContentAreaInd;
    }

    public String getTemplateId() {
        return template.retrieveAttribute("id");
    }

    /**
     * From the medium: short by long (or a stock size), swapped for landscape; letter without one.
     */
    public Rectangle getPageSize() {
        FormNode medium = template.retrieveChild("medium");
        float w = 612f, h = 792f;
        if (medium != null) {
            String stock = medium.retrieveAttribute("stock");
            if (stock != null) {
                stock = stock.toLowerCase();
                if (stock.startsWith("a4")) {
                    w = 595.28f;
                    h = 841.89f;
                } else if (stock.startsWith("a3")) {
                    w = 841.89f;
                    h = 1190.55f;
                } else if (stock.startsWith("a5")) {
                    w = 419.53f;
                    h = 595.28f;
                } else if (stock.startsWith("legal")) {
                    h = 1008f;
                }
            }
            Float s = measure(medium.retrieveAttribute("short")), l = measure(medium.retrieveAttribute("long"));
            w = s != null ? s : w;
            h = l != null ? l : h;
            if ("landscape".equals(medium.retrieveAttribute("orientation"))) {
                float t = w;
                w = h;
                h = t;
            }
        }
        return new Rectangle(0, 0, w, h);
    }

    public int getOccured() {
        return original.occured;
    }

    public void setOccured(int occured) {
        original.occured = occured;
    }

    public void setMaxOccur(int maxOccur) {
        this.maxOccur = maxOccur;
    }

    /**
     * Whether one more page may use this page area: only an occur element limits it.
     */
    public boolean canOccur() {
        Integer max = original.maxOccur;
        if (max == null && template.getChild("occur", "", false) != null) {
            max = template.getMaxOccur();
        }
        return max == null || max < 0 || original.occured < max;
    }

    public PageArea getOriginal() {
        return original;
    }

    void setOriginal(PageArea original) {
        this.original = original;
    }

    void setCurrentContentAreaInd(int index) {
        currentContentAreaInd = index;
    }

    public static boolean arePartsOfDifferentPageSets(PageArea a, PageArea b) {
        return a != null && b != null && a.getParent() != b.getParent();
    }

    /**
     * Whether the page area may be used for the page: pagePosition and oddOrEven, with "last" and
     * "only" left for the end of the document.
     */
    boolean matchesPage(int pageNumber) {
        String position = template.retrieveAttribute("pagePosition");
        boolean positionOk = position == null || "any".equals(position) || "first".equals(position) && pageNumber == 1
                || "rest".equals(position) && pageNumber > 1;
        return positionOk && matchesOddOrEven(pageNumber) && !"blank".equals(template.retrieveAttribute("blankOrNotBlank"));
    }

    boolean matchesOddOrEven(int pageNumber) {
        String oddOrEven = template.retrieveAttribute("oddOrEven");
        return oddOrEven == null || "any".equals(oddOrEven) || "odd".equals(oddOrEven) && pageNumber % 2 == 1
                || "even".equals(oddOrEven) && pageNumber % 2 == 0;
    }
}

package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.WorkerContext;
import com.itextpdf.tool.xml.html.CssAppliers;
import com.itextpdf.tool.xml.pipeline.AbstractPipeline;
import com.itextpdf.tool.xml.xtra.xfa.js.JsDataGroup;
import com.itextpdf.tool.xml.xtra.xfa.js.JsDataModel;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.js.JsXfa;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.util.Map;

/**
 * Builds the data DOM from the datasets packet: a DataTag tree below the "data" element, and the
 * script nodes behind $data and xfa.datasets. Values marked as HTML become rich text.
 */
public class DataPipeline extends TemplateBuilderPipeline {

    private final JsXfa jsXfa;
    private DataTag dataDom;
    private JsDataModel dataSetsNodeDom;
    private JsDataGroup dataNodeDom;

    public DataPipeline(AbstractPipeline next, CssAppliers cssAppliers, JsXfa jsXfa) {
        super(cssAppliers);
        this.jsXfa = jsXfa;
    }

    /**
     * Creates the script node of a data tag below the parent node; nothing without a parent node.
     */
    public static void createNode(DataTag tag, JsNode parentNode) {
        if (parentNode != null) {
            JsDataGroup node = new JsDataGroup(tag, parentNode);
            tag.setNode(node);
            parentNode.addChild(node);
        }
    }

    @Override
    protected XFATemplateTag createTag(Tag t) {
        return new DataTag(t.getName(), t.getAttributes(), t.getNameSpace());
    }

    @Override
    protected boolean isRichTextRoot(XFATemplateTag tag) {
        for (Map.Entry<String, String> e : tag.getAttributes().entrySet()) {
            if (e.getKey().endsWith("contentType") && e.getValue().contains("html")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void open(WorkerContext ctx, Tag t) {
        XFATemplateTag parent = current;
        super.open(ctx, t);
        if (current == parent) {
            // rich text content, no tag of its own
            return;
        }
        DataTag tag = (DataTag) current;
        if (parent == null) {
            dataSetsNodeDom = new JsDataModel("datasets", jsXfa);
        } else if (dataDom == null && "data".equals(tag.getName()) && parent.getParent() == null) {
            dataDom = tag;
            dataNodeDom = new JsDataGroup(tag, dataSetsNodeDom);
            tag.setNode(dataNodeDom);
            dataSetsNodeDom.addChild(dataNodeDom);
        } else {
            createNode(tag, ((DataTag) parent).getNode());
        }
    }

    /**
     * Once read, the data DOM is the record (the first element below "data") as a root of its own,
     * so that "$record" references end there; an empty "data" element stays the data DOM.
     */
    @Override
    public void close(WorkerContext ctx, Tag t) {
        boolean dataClosed = dataDom != null && current == dataDom;
        super.close(ctx, t);
        if (dataClosed && current != dataDom && dataDom.hasChildren()) {
            dataDom = (DataTag) dataDom.getChildren().get(0);
            dataDom.setParent(null);
        }
    }

    public DataTag getDataDom() {
        return dataDom;
    }

    public void setDataDom(DataTag dataDom) {
        this.dataDom = dataDom;
    }

    public JsDataModel getDatasetsNodeDom() {
        return dataSetsNodeDom;
    }

    public void setDataSetsNodeDom(JsDataModel dataSetsNodeDom) {
        this.dataSetsNodeDom = dataSetsNodeDom;
    }

    public JsDataGroup getDataNodeDom() {
        return dataNodeDom;
    }

    public void setDataNodeDom(JsDataGroup dataNodeDom) {
        this.dataNodeDom = dataNodeDom;
    }
}

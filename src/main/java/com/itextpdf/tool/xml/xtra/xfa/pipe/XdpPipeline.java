/*
 * Splits an XDP parse stream by packet. While no packet is open, each opened tag is looked up by
 * name. A known packet name makes its pipeline the target for that tag and everything inside it,
 * until the matching close. Tags with unknown names opened outside a packet, such as the enclosing
 * root, are dropped along with their content, but their children are still tried as packets. The
 * names of the packets met are kept so callers can ask afterwards which packets the stream held.
 */
package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.WorkerContext;
import com.itextpdf.tool.xml.pipeline.AbstractPipeline;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes each packet of an XDP (localeSet, template, form, datasets, pdf) to its pipeline and
 * remembers which packets it saw. Other packets are skipped.
 */
public class XdpPipeline extends AbstractPipeline {

    /**
     * The five target pipelines; init calls each one, so all of them must be set.
     */
    private final AbstractPipeline locale;
    private final AbstractPipeline template;
    private final AbstractPipeline form;
    private final AbstractPipeline data;
    private final AbstractPipeline pdf;
    /**
     * Names of the packets routed so far; a packet name met twice is kept once.
     */
    private final Set<String> seen = new HashSet<String>();
    /**
     * Pipeline of the packet now open; null between packets.
     */
    private AbstractPipeline target;
    /**
     * Tags open inside the current packet, the packet tag included; when it falls back to 0 the
     * packet is over.
     */
    private int depth;

    public XdpPipeline(AbstractPipeline locale, AbstractPipeline template, AbstractPipeline form,
            AbstractPipeline data, AbstractPipeline pdf) {
        // No next pipeline: events go only to the routed targets.
        super(null);
        this.locale = locale;
        this.template = template;
        this.form = form;
        this.data = data;
        this.pdf = pdf;
    }

    public boolean wasLocale() {
        return seen.contains("localeSet");
    }

    public boolean wasTemplate() {
        return seen.contains("template");
    }

    public boolean wasForm() {
        return seen.contains("form");
    }

    @Override
    public void init(WorkerContext context) {
        for (AbstractPipeline p : new AbstractPipeline[] {locale, template, form, data, pdf}) {
            p.init(context);
        }
    }

    @Override
    public void open(WorkerContext context, Tag t) {
        if (target == null) {
            target = route(t.getName());
            if (target == null) {
                return;
            }
            seen.add(t.getName());
        }
        // Counted for every tag inside the packet, including nested tags with packet names, which
        // stay with the current target because route is not consulted while one is set.
        depth++;
        target.open(context, t);
    }

    @Override
    public void content(WorkerContext context, Tag t, String content) {
        if (target != null) {
            target.content(context, t, content);
        }
    }

    @Override
    public void processingInstruction(WorkerContext context, String piTarget, String data) {
        if (target != null) {
            target.processingInstruction(context, piTarget, data);
        }
    }

    @Override
    public void close(WorkerContext context, Tag t) {
        if (target != null) {
            target.close(context, t);
            // Example: template opens (1), subform opens (2), subform closes (1), template closes
            // (0), and the next opened tag is routed afresh.
            if (--depth == 0) {
                target = null;
            }
        }
    }

    private AbstractPipeline route(String name) {
        if ("localeSet".equals(name)) {
            return locale;
        } else if ("template".equals(name)) {
            return template;
        } else if ("form".equals(name)) {
            return form;
        } else if ("datasets".equals(name)) {
            return data;
        } else if ("pdf".equals(name)) {
            return pdf;
        }
        // Any other name leaves the tag unrouted.
        return null;
    }
}

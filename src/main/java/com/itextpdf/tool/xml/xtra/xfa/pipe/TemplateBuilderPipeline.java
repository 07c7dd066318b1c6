/*
 * Builds a tree from open, content and close: each new tag is added under current and becomes
 * current, and the first tag becomes the root, set as the template DOM of the XFAFlattenerData
 * that init places in the context. Inside a rich text root, nested tags don't enter the tree but
 * go to a RichText builder, counted by richDepth, whose elements are attached to the root tag when
 * it closes. When the tree's root closes, use and usehref references are resolved over the whole
 * tree; other files are parsed by a nested pipeline through the href resolver and cached by file
 * name.
 */
package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.WorkerContext;
import com.itextpdf.tool.xml.css.apply.XFAChunkCssApplier;
import com.itextpdf.tool.xml.css.apply.XFACssAppliersImpl;
import com.itextpdf.tool.xml.exceptions.RuntimeWorkerException;
import com.itextpdf.tool.xml.html.CssAppliers;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.AbstractPipeline;
import com.itextpdf.tool.xml.pipeline.ctx.ObjectContext;
import com.itextpdf.tool.xml.xtra.xfa.XFAWorker;
import com.itextpdf.tool.xml.xtra.xfa.element.TextDrawer;
import com.itextpdf.tool.xml.xtra.xfa.resolver.IHrefResolver;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the tag tree of the template packet, held by an XFAFlattenerData in an ObjectContext.
 * Rich text (exData) becomes elements whose chunks carry their CSS (through the chunk CSS
 * applier), and use/usehref prototypes are merged in once the packet is read.
 */
public class TemplateBuilderPipeline extends AbstractPipeline {

    /**
     * When merging, a prototype child with one of these names is copied even if the tag already
     * has a child of that name; any other child is merged into the same-named child.
     */
    private static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList("subform", "subformSet",
            "field", "draw", "exclGroup", "area", "pageSet", "pageArea", "contentArea", "proto"));
    /**
     * Matches "/major.minor" at the end of the namespace with an optional trailing slash, e.g.
     * ".../xfa-template/2.8" gives 2.8.
     */
    private static final Pattern VERSION = Pattern.compile("/(\\d+\\.\\d+)/?$");

    protected final CssAppliers cssAppliers;
    private final IHrefResolver hrefResolver;
    private ObjectContext<XFAFlattenerData> context;
    /**
     * The tag being built; null before the root opens and again once it has closed.
     */
    protected XFATemplateTag current;
    private XFATemplateTag root;
    private RichText rich;
    /**
     * Depth of the open tags below the rich text root; at 0 the next close is that of the root
     * itself.
     */
    private int richDepth;
    private boolean legacyPlusPrint;
    /**
     * Kept when the root's namespace carries no version.
     */
    private float xfaVersion = 3.3f;
    /**
     * Fragment roots by file name, null included for a stream the resolver did not give, so each
     * file is parsed at most once per pipeline.
     */
    private final Map<String, XFATemplateTag> fragments = new HashMap<String, XFATemplateTag>();

    public TemplateBuilderPipeline(CssAppliers cssAppliers) {
        this(cssAppliers, null);
    }

    public TemplateBuilderPipeline(CssAppliers cssAppliers, IHrefResolver hrefResolver) {
        super(null);
        this.cssAppliers = cssAppliers;
        this.hrefResolver = hrefResolver;
    }

    public boolean isLegacyPlusPrint() {
        return legacyPlusPrint;
    }

    /**
     * The version in the namespace of the packet's root, e.g. 3.3 for ".../xfa-template/3.3/".
     */
    public float getXfaVersion() {
        return xfaVersion;
    }

    @Override
    public void init(WorkerContext ctx) {
        context = new ObjectContext<XFAFlattenerData>(new XFAFlattenerData());
        ctx.put(getContextKey(), context);
        current = null;
        root = null;
    }

    protected XFATemplateTag createTag(Tag t) {
        return new XFATemplateTag(t.getName(), t.getAttributes(), t.getNameSpace());
    }

    /**
     * True when the tag's children are rich text rather than tags.
     */
    protected boolean isRichTextRoot(XFATemplateTag tag) {
        String type = tag.getAttributes().get("contentType");
        return "exData".equals(tag.getName()) && type != null && type.contains("html");
    }

    @Override
    public void open(WorkerContext ctx, Tag t) {
        // Tags inside rich text only change the builder's styles and paragraphs; they never become
        // tree tags.
        if (rich != null) {
            richDepth++;
            rich.open(t);
            return;
        }
        XFATemplateTag tag = createTag(t);
        if (current == null) {
            root = tag;
            context.get().setTemplateDom(tag);
            // String.valueOf turns a missing xmlns into "null", which doesn't match, so xfaVersion
            // keeps its value.
            Matcher m = VERSION.matcher(String.valueOf(tag.getAttributes().get("xmlns")));
            if (m.find()) {
                xfaVersion = Float.parseFloat(m.group(1));
            }
        } else {
            current.addChild(tag);
        }
        current = tag;
        // The rich text root itself joins the tree; only what follows goes to the builder. Without
        // an XFACssAppliersImpl there is no chunk applier and its chunks get no CSS.
        if (isRichTextRoot(tag)) {
            rich = new RichText(cssAppliers instanceof XFACssAppliersImpl
                    ? ((XFACssAppliersImpl) cssAppliers).getChunkCssApplier() : null);
            richDepth = 0;
        }
    }

    @Override
    public void content(WorkerContext ctx, Tag t, String content) {
        // Text before the root opens has no tag to go to and is dropped.
        if (current == null) {
            return;
        }
        // In rich text every piece, whitespace too, goes both to the builder and as raw content to
        // the rich text root; elsewhere whitespace-only text is dropped.
        if (rich != null) {
            rich.text(content);
            current.addContent(content);
        } else if (content.trim().length() > 0) {
            current.addContent(content);
        }
    }

    @Override
    public void processingInstruction(WorkerContext ctx, String target, String data) {
        // Once set, the flag stays true for the rest of this pipeline's life.
        if ("originalXFAVersion".equals(target) && data != null && data.contains("LegacyPlusPrint:1")) {
            legacyPlusPrint = true;
        }
    }

    @Override
    public void close(WorkerContext ctx, Tag t) {
        // A close inside rich text only pops a style; the close at depth 0 is the rich root's own,
        // which attaches the built elements and then goes on as a normal close so current moves
        // up.
        if (rich != null) {
            if (richDepth > 0) {
                richDepth--;
                rich.close();
                return;
            }
            current.setRichText(rich.finish());
            rich = null;
        }
        if (current == null) {
            return;
        }
        XFATemplateTag closed = current;
        current = current.getParent();
        // closed == root holds only for the root itself, so prototypes are resolved once per
        // document.
        if (current == null && closed == root) {
            resolvePrototypes(root, root);
            // fragment documents are parsed by nested workers that share this thread's context
            ctx.put(getContextKey(), context);
        }
    }

    /**
     * usehref is read before use. The part before '#' names a file, empty meaning this document,
     * and the rest is the fragment: use="#hdr" looks for id "hdr" in this document. A tag that
     * finds itself as its prototype is skipped. Children are visited after the merge, so the
     * children a prototype adds have their own references resolved too.
     */
    private void resolvePrototypes(XFATemplateTag tag, XFATemplateTag docRoot) {
        String ref = tag.getAttributes().get("usehref");
        if (ref == null || ref.length() == 0) {
            ref = tag.getAttributes().get("use");
        }
        if (ref != null && ref.length() > 0) {
            int hash = ref.indexOf('#');
            String file = hash < 0 ? ref : ref.substring(0, hash);
            XFATemplateTag source = file.length() == 0 ? docRoot : loadFragment(file);
            XFATemplateTag proto = source == null ? null : findPrototype(source, hash < 0 ? "" : ref.substring(hash + 1));
            if (proto != null && proto != tag) {
                merge(tag, proto);
            }
        }
        for (Tag child : new ArrayList<Tag>(tag.getChildren())) {
            resolvePrototypes((XFATemplateTag) child, docRoot);
        }
    }

    private XFATemplateTag loadFragment(String file) {
        // With no href resolver, references to other files resolve to nothing and nothing is
        // cached.
        if (hrefResolver == null) {
            return null;
        }
        if (!fragments.containsKey(file)) {
            XFATemplateTag fragment = null;
            try {
                InputStream in = hrefResolver.resolve(file);
                if (in != null) {
                    try {
                        // The nested pipeline shares the CSS appliers and href resolver, so the
                        // fragment's own rich text and references are handled the same way.
                        TemplateBuilderPipeline pipeline = new TemplateBuilderPipeline(cssAppliers, hrefResolver);
                        new XMLParser(false, new XFAWorker(pipeline)).parse(in, true);
                        fragment = pipeline.root;
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                throw new RuntimeWorkerException(e);
            }
            // A stream the resolver did not give is cached as null, so the file is not asked for
            // again.
            fragments.put(file, fragment);
        }
        return fragments.get(file);
    }

    /**
     * "som($template.#subform.name)" finds the last step's name; any other fragment is an id.
     * The whole tree is searched; an empty fragment gives the first subform.
     */
    private static XFATemplateTag findPrototype(XFATemplateTag tree, String fragment) {
        String attribute = "id";
        String value = fragment;
        // E.g. "som($template.#subform.addr[0])" keeps "addr[0]" after the last dot, drops the
        // bracket to give "addr", and is matched against name.
        if (fragment.startsWith("som(") && fragment.endsWith(")")) {
            value = fragment.substring(4, fragment.length() - 1);
            value = value.substring(value.lastIndexOf('.') + 1).replaceAll("\\[.*\\]", "");
            attribute = "name";
        } else if (fragment.length() == 0) {
            return (XFATemplateTag) tree.getChild("subform", tree.getNameSpace(), true);
        }
        // Breadth first, starting with the tree's root, so of several matches the shallowest one
        // is taken.
        Deque<Tag> queue = new ArrayDeque<Tag>();
        queue.add(tree);
        while (!queue.isEmpty()) {
            Tag t = queue.poll();
            if (value.equals(t.getAttributes().get(attribute))) {
                return (XFATemplateTag) t;
            }
            queue.addAll(t.getChildren());
        }
        return null;
    }

    /**
     * The tag keeps what it sets itself; it takes the prototype's other attributes, the
     * properties it lacks, and all containers of the prototype.
     */
    private static void merge(XFATemplateTag tag, XFATemplateTag proto) {
        // The prototype's id is never copied, so the tag does not take on its id and later id
        // lookups don't match the tag.
        for (Map.Entry<String, String> e : proto.getAttributes().entrySet()) {
            if (!tag.getAttributes().containsKey(e.getKey()) && !"id".equals(e.getKey())) {
                tag.getAttributes().put(e.getKey(), e.getValue());
            }
        }
        // Both reference attributes go, including one copied from the prototype just above, so the
        // tag carries no reference after its merge.
        tag.getAttributes().remove("use");
        tag.getAttributes().remove("usehref");
        // Content is taken only when the tag has none; the rich text goes with it and is shared,
        // not copied.
        if (tag.getContent() == null && proto.getContent() != null) {
            tag.setContent(new ArrayList<String>(proto.getContent()));
            tag.setRichText(proto.getRichText());
        }
        // E.g. a tag with a font child and a prototype with font and border: font is merged into
        // the tag's own font, border is copied in.
        for (Tag child : proto) {
            Tag own = tag.getChild(child.getName(), child.getNameSpace());
            if (own == null || CONTAINERS.contains(child.getName())) {
                tag.addChild(copy((XFATemplateTag) child));
            } else {
                merge((XFATemplateTag) own, (XFATemplateTag) child);
            }
        }
    }

    /**
     * Attributes, content list and children are copied deeply; the rich text list is shared with
     * the source.
     */
    private static XFATemplateTag copy(XFATemplateTag tag) {
        XFATemplateTag copy = new XFATemplateTag(tag.getName(),
                new LinkedHashMap<String, String>(tag.getAttributes()), tag.getNameSpace());
        if (tag.getContent() != null) {
            copy.setContent(new ArrayList<String>(tag.getContent()));
        }
        copy.setRichText(tag.getRichText());
        for (Tag child : tag) {
            copy.addChild(copy((XFATemplateTag) child));
        }
        return copy;
    }

    /**
     * Turns XHTML rich text into one phrase per paragraph; b, i, u and style attributes give the
     * CSS that the chunk applier keeps on each chunk.
     */
    static class RichText {

        /**
         * May be null; then chunks are added without CSS.
         */
        private final XFAChunkCssApplier applier;
        private final List<Element> result = new ArrayList<Element>();
        /**
         * Each open pushes a copy of the top map plus the tag's own CSS and each close pops it, so
         * a style holds only inside its tag; the empty map at the bottom serves text outside any
         * tag.
         */
        private final Deque<Map<String, String>> styles = new ArrayDeque<Map<String, String>>();
        private Phrase phrase = new Phrase();

        RichText(XFAChunkCssApplier applier) {
            this.applier = applier;
            styles.push(new HashMap<String, String>());
        }

        void open(Tag t) {
            Map<String, String> css = new HashMap<String, String>(styles.peek());
            String name = t.getName();
            // Block tags end the current paragraph before their text starts.
            if ("p".equals(name) || "div".equals(name) || "li".equals(name) || name.matches("h[1-6]")) {
                newParagraph();
            } else if ("br".equals(name)) {
                phrase.add(new Chunk("\n"));
            } else if ("b".equals(name) || "strong".equals(name)) {
                css.put("font-weight", "bold");
            } else if ("i".equals(name) || "em".equals(name)) {
                css.put("font-style", "italic");
            } else if ("u".equals(name)) {
                css.put("text-decoration", "underline");
            }
            String style = t.getAttributes().get("style");
            if (style != null) {
                // E.g. "Color: red; font-size:10pt" gives color=red and font-size=10pt; property
                // names are lowercased, and a part without a colon, or starting with one, is
                // skipped.
                for (String declaration : style.split(";")) {
                    int colon = declaration.indexOf(':');
                    if (colon > 0) {
                        css.put(declaration.substring(0, colon).trim().toLowerCase(), declaration.substring(colon + 1).trim());
                    }
                }
            }
            // Pushed for every tag, br and embeds included, so each close pops exactly one map.
            styles.push(css);
            if (t.getAttributes().get(TextDrawer.EMBED) != null) {
                // an embedded reference: an empty chunk the drawer fills with the value of the node it names
                Chunk chunk = new Chunk("");
                for (String a : new String[]{TextDrawer.EMBED, TextDrawer.EMBED_TYPE, TextDrawer.EMBED_MODE}) {
                    if (t.getAttributes().get(a) != null) {
                        chunk.getAttributes().put(a, t.getAttributes().get(a));
                    }
                }
                if (applier != null && !css.isEmpty()) {
                    applier.apply(chunk, css);
                }
                phrase.add(chunk);
            }
        }

        void close() {
            styles.pop();
        }

        void text(String text) {
            // Whitespace runs collapse to one space, e.g. "a\n   b" becomes "a b"; whitespace-only
            // text at the start of a paragraph is dropped.
            String s = text.replaceAll("\\s+", " ");
            if (phrase.isEmpty() && s.trim().length() == 0) {
                return;
            }
            Chunk chunk = new Chunk(s);
            if (applier != null && !styles.peek().isEmpty()) {
                applier.apply(chunk, styles.peek());
            }
            phrase.add(chunk);
        }

        private void newParagraph() {
            // An empty phrase is never added, so block tags in a row give no empty paragraphs.
            if (!phrase.isEmpty()) {
                phrase.add(new Chunk("\n"));
                result.add(phrase);
                phrase = new Phrase();
            }
        }

        List<Element> finish() {
            // The last paragraph is added without the trailing newline the earlier ones get.
            if (!phrase.isEmpty()) {
                result.add(phrase);
            }
            return result;
        }
    }
}

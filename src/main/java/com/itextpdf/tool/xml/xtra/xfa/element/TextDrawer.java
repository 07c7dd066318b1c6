/*
 * Turns a node's value (rich text phrases, markup tags or other objects) into styled chunks,
 * breaks them into lines and draws them on a PDF canvas. The constructor copies and restyles the
 * source into content, and sets a password mask and a comb cell count from the node's widget.
 * layout splits the chunks into measured pieces and lines using the para margins, indent and the
 * box width. drawLines places those lines vertically and drawLine aligns each one horizontally.
 * The nextLine field carries state between draw calls, so text split over several boxes resumes
 * where it stopped. When any chunk carries an embed reference, draw only places empty templates
 * and registers this drawer with the flattener context, and resolveEmbeddedElementsAndDraw must be
 * called later to fill them.
 */
package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.TabSettings;
import com.itextpdf.text.TabStop;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.css.CssUtils;
import com.itextpdf.tool.xml.xtra.xfa.XFAConstants;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Lays text out in a box and draws it: words wrapped at the box width, lines aligned by the para
 * (hAlign left, center, right, justify; vAlign top, middle, bottom), each chunk with its own font
 * and colour. Chunks of rich text may carry their CSS (font and colour styles, text-align), which
 * changes the node's font. A chunk carrying an embed attribute shows the value of the node it
 * refers to; such text is drawn on a template that is filled again once layout is over.
 */
public class TextDrawer {

    /** Chunk attributes of an embedded reference: the reference, its type (som, uri) and mode. */
    public static final String EMBED = "xfa:embed";
    public static final String EMBED_TYPE = "xfa:embedType";
    /**
     * resolveEmbed checks only for the value "raw", which reads the node's rawValue; any other
     * mode, or none, gives the formatted value.
     */
    public static final String EMBED_MODE = "xfa:embedMode";
    /** Chunk attributes: text alignment of the paragraph the chunk is in, underline. */
    public static final String TEXT_ALIGN = "text-align";
    /**
     * withFont sets this to Boolean.TRUE; drawLine only checks that it is present, so any value
     * draws an underline.
     */
    public static final String UNDERLINE = "underline";
    /** Chunk attribute: the CSS properties (a Map) of a rich text run. */
    public static final String CSS = "css";

    /**
     * drawLines uses this to put the baseline 0.8 × size below the top of a line's text, and
     * drawLine extends backgrounds and leaders 0.2 × size below the baseline.
     */
    private static final float ASCENT = 0.8f;
    /**
     * Used only to test whether a chunk's text fits a single-byte encoding, which decides the
     * encoding createFont asks for.
     */
    private static final Charset CP1252 = Charset.forName("windows-1252");

    /** One run of text in one font; embedded runs get their text when resolved. */
    static class Piece {
        /**
         * Empty for tab pieces, whose width is the gap to the next tab stop.
         */
        String text;
        Font font;
        Chunk chunk;
        /**
         * Offset from the start of the line, before indent and alignment; addPiece sets it to the
         * line width so far.
         */
        float x;
        float width;

        Piece(String text, Font font, Chunk chunk) {
            this.text = text;
            this.font = font;
            this.chunk = chunk;
        }
    }

    /**
     * pieces keep their order in the text, and width is their summed width without indent. last is
     * set when a hard break or the end of the content ends the line, which keeps justify from
     * stretching it. indent holds textIndent for the first line of a paragraph, and marginLeft is
     * added after layout.
     */
    static class Line {
        final List<Piece> pieces = new ArrayList<Piece>();
        float width;
        float size;
        String hAlign;
        boolean last;
        float indent;
        float spaceAbove;
    }

    private final FormNode template;
    private final Positioner positioner;
    private final FlattenerContext flattenerContext;
    private final List<Element> content = new ArrayList<Element>();
    private final Map<String, String> para;
    private final Style base;
    private boolean hasEmbeds;
    /**
     * 0 means no comb, also when the attribute is missing or not an integer.
     */
    private int combCells;
    /**
     * Index of the first line not yet drawn. It is kept between draw calls on split text and set
     * back to 0 once every line fits.
     */
    private int nextLine;
    /**
     * Each entry holds a PdfTemplate and the rectangle to lay the text out in, in the template's
     * own coordinates.
     */
    private final List<Object[]> deferred = new ArrayList<Object[]>();

    public TextDrawer(FormNode template, Positioner positioner, List<?> source, FlattenerContext flattenerContext) {
        this.template = template;
        this.positioner = positioner;
        this.flattenerContext = flattenerContext;
        // Without a para node the map is empty, so every paraValue is 0 and hAlign is null, which
        // drawLine treats as left.
        FormNode paraNode = template != null ? template.retrieveChild("para") : null;
        this.para = paraNode != null ? paraNode.retrieveAttributes() : new HashMap<String, String>();
        // Must come before the source loop, since every chunk there takes its font from this
        // style.
        base = baseStyle();
        for (Object o : source) {
            if (o instanceof Element) {
                // copies, as rich text may be shared by nodes of other fonts
                Phrase phrase = new Phrase();
                // Only content, font and attributes are copied. putAll gives the copy its own
                // attribute map, so TEXT_ALIGN or UNDERLINE added later leave the source chunk
                // unchanged.
                for (Chunk c : ((Element) o).getChunks()) {
                    Chunk copy = new Chunk(c.getContent());
                    copy.setFont(c.getFont());
                    copy.getAttributes().putAll(c.getAttributes());
                    phrase.add(copy);
                }
                applyFont(phrase, base);
                content.add(phrase);
            } else if (o instanceof Tag) {
                StringBuilder text = new StringBuilder();
                appendText((Tag) o, text);
                // Whitespace runs, including the separators appendText adds, collapse to one space
                // and the ends are trimmed, e.g. a tag "a" with child "b" gives "a b ", which
                // becomes "a b".
                content.add(new Phrase(withFont(new Chunk(text.toString().replaceAll("\\s+", " ").trim()), base)));
            } else if (o != null) {
                // Any other object becomes one chunk of its toString in the base style; null
                // entries are skipped.
                content.add(new Phrase(withFont(new Chunk(o.toString()), base)));
            }
        }
        FormNode ui = template != null ? template.retrieveChild("ui") : null;
        // Only the first child of ui is taken as the widget.
        FormNode widget = ui != null && !ui.retrieveChildren().isEmpty() ? ui.retrieveChildren().get(0) : null;
        if (widget != null && "passwordEdit".equals(widget.retrieveTagName())) {
            // "*" is used when the widget has no passwordChar attribute.
            mask(widget.retrieveAttribute("passwordChar") != null ? widget.retrieveAttribute("passwordChar") : "*");
        }
        FormNode comb = widget != null ? widget.retrieveChild("comb") : null;
        if (comb != null) {
            try {
                // A missing attribute fails in trim and a non-number fails in parseInt; both
                // exceptions are caught and leave no comb.
                combCells = Integer.parseInt(comb.retrieveAttribute("numberOfCells").trim());
            } catch (RuntimeException e) {
                combCells = 0;
            }
        }
    }

    /**
     * The text of a markup node that came without rich text elements: its own text, then its
     * children's.
     */
    private static void appendText(Tag tag, StringBuilder text) {
        // Only XFATemplateTag nodes add text, in depth-first order with the parent first. A space
        // follows each text so neighbouring nodes do not run together.
        if (tag instanceof XFATemplateTag && ((XFATemplateTag) tag).getText() != null) {
            text.append(((XFATemplateTag) tag).getText()).append(' ');
        }
        for (Tag child : tag.getChildren()) {
            appendText(child, text);
        }
    }

    /**
     * A password widget shows each character of its value as the password character.
     */
    private void mask(String passwordChar) {
        Phrase masked = new Phrase();
        for (Element e : content) {
            for (Chunk c : e.getChunks()) {
                // Every character except a newline becomes the first character of passwordChar, so
                // hard breaks and the line count survive. An empty passwordChar removes the text.
                // The masked chunks keep their fonts but not their attributes.
                Chunk m = new Chunk(c.getContent().replaceAll("[^\\n]", passwordChar.isEmpty() ? "" : passwordChar.substring(0, 1)));
                m.setFont(c.getFont());
                masked.add(m);
            }
        }
        content.clear();
        // All masked chunks end up in one phrase that replaces the whole content.
        content.add(masked);
    }

    public List<Element> getContent() {
        return content;
    }

    public boolean isEmpty() {
        for (Element e : content) {
            for (Chunk c : e.getChunks()) {
                // A chunk with no text still counts when it has an embed, because its text is only
                // known at layout.
                if (c.getContent().length() > 0 || c.getAttributes().get(EMBED) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- fonts and styles

    /** Family, size, weight, posture, underline and colour that XHTML styles change. */
    private static class Style implements Cloneable {
        /**
         * These defaults apply when the font node lacks an attribute or there is no font node.
         */
        String family = XFAConstants.DEFAULT_FONTFAMILY;
        float size = 10;
        boolean bold;
        boolean italic;
        boolean underline;
        BaseColor color = BaseColor.BLACK;

        Style copy() {
            try {
                // Fields are primitives, a String and a BaseColor reference, so a shallow clone
                // lets applyCss reassign fields on the copy without touching the base style.
                return (Style) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Style baseStyle() {
        Style s = new Style();
        // When a flattener context exists, its getFontNode decides the font node; otherwise the
        // template's own font child is used.
        FormNode font = template == null ? null
                : flattenerContext != null ? flattenerContext.getFontNode(template) : template.retrieveChild("font");
        if (font != null) {
            if (font.retrieveAttribute("typeface") != null) {
                s.family = font.retrieveAttribute("typeface");
            }
            if (font.retrieveAttribute("size") != null) {
                // Lengths are parsed with pt as the default unit, so a bare number is taken as
                // points.
                s.size = toPt(font.retrieveAttribute("size"));
            }
            s.bold = "bold".equalsIgnoreCase(font.retrieveAttribute("weight"));
            s.italic = "italic".equalsIgnoreCase(font.retrieveAttribute("posture"));
            // Any value other than "0" turns underline on; an absent attribute leaves it off.
            s.underline = font.retrieveAttribute("underline") != null && !"0".equals(font.retrieveAttribute("underline"));
            FormNode fill = font.retrieveChild("fill");
            FormNode color = fill != null ? fill.retrieveChild("color") : null;
            if (color != null && color.retrieveAttribute("value") != null) {
                s.color = XFAUtil.parseXfaColor(color.retrieveAttribute("value"));
            }
        }
        return s;
    }

    private Font createFont(Style s, String text) {
        int style = (s.bold ? Font.BOLD : 0) | (s.italic ? Font.ITALIC : 0);
        // The encoding is chosen per text, e.g. a chunk of plain Latin text gets CP1252, while one
        // with a character outside windows-1252 gets IDENTITY_H.
        String encoding = CP1252.newEncoder().canEncode(text) ? BaseFont.CP1252 : BaseFont.IDENTITY_H;
        Font font = flattenerContext != null && flattenerContext.getFontProvider() != null
                ? flattenerContext.getFontProvider().getFont(s.family, encoding, false, s.size, style, s.color) : null;
        // Falls back to Helvetica when there is no font provider or it returns a font without a
        // BaseFont.
        if (font == null || font.getBaseFont() == null) {
            font = new Font(standardFont(s), s.size, s.color);
        }
        return font;
    }

    private static BaseFont standardFont(Style s) {
        try {
            // The family is not used here: only bold and italic choose one of the four Helvetica
            // variants, all in CP1252.
            return BaseFont.createFont(s.bold ? (s.italic ? "Helvetica-BoldOblique" : "Helvetica-Bold")
                    : (s.italic ? "Helvetica-Oblique" : "Helvetica"), BaseFont.CP1252, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Changes the chunk in place and returns it. Underline is only ever added, so a style without
     * underline does not remove an attribute already present.
     */
    private Chunk withFont(Chunk chunk, Style s) {
        chunk.setFont(createFont(s, chunk.getContent()));
        if (s.underline) {
            chunk.getAttributes().put(UNDERLINE, Boolean.TRUE);
        }
        return chunk;
    }

    /**
     * Chunks without a font of their own get the node's font; chunks carrying the CSS of rich text
     * (attribute CSS) get the node's font changed by it.
     */
    private void applyFont(Element element, Style base) {
        for (Chunk c : element.getChunks()) {
            Object css = c.getAttributes().get(CSS);
            // The CSS style starts from the node's base style, not from the chunk's own font, so
            // such a chunk's existing font is replaced.
            if (css instanceof Map) {
                Style s = base.copy();
                applyCss(s, (Map<?, ?>) css);
                withFont(c, s);
                // Copied onto the chunk because layout reads alignment from chunk attributes, not
                // from the CSS map.
                if (((Map<?, ?>) css).get(TEXT_ALIGN) != null) {
                    c.getAttributes().put(TEXT_ALIGN, ((Map<?, ?>) css).get(TEXT_ALIGN));
                }
            } else if (c.getFont() == null || c.getFont().getBaseFont() == null) {
                withFont(c, base);
            }
            // Once set, hasEmbeds makes draw defer all text of this drawer to templates.
            if (c.getAttributes().get(EMBED) != null) {
                hasEmbeds = true;
            }
        }
    }

    private static float toPt(String value) {
        // Uses pt as the default unit when the value carries none.
        return CssUtils.getInstance().parsePxInCmMmPcToPt(value, "pt");
    }

    // ---- rich text

    /**
     * Changes the style by the CSS properties of rich text: font-family, font-size, font-weight,
     * font-style, color and text-decoration.
     */
    private static void applyCss(Style s, Map<?, ?> css) {
        for (Map.Entry<?, ?> e : css.entrySet()) {
            String key = String.valueOf(e.getKey());
            String value = String.valueOf(e.getValue()).trim();
            if ("font-weight".equals(key)) {
                // bold, bolder and 600 to 900 give bold. Any other value, such as "normal" or
                // "500", clears bold inherited from the node.
                s.bold = "bold".equals(value) || "bolder".equals(value) || value.matches("[6-9]00");
            } else if ("font-style".equals(key)) {
                s.italic = "italic".equals(value) || "oblique".equals(value);
            } else if ("font-size".equals(key)) {
                s.size = toPt(value);
            } else if ("font-family".equals(key)) {
                // Keeps the first family of the list without quotes, e.g. "'Arial', sans-serif"
                // gives Arial.
                s.family = value.split(",")[0].replace("'", "").replace("\"", "").trim();
            } else if ("color".equals(key)) {
                // An unreadable colour keeps the colour the style already had.
                s.color = parseCssColor(value, s.color);
            } else if ("text-decoration".equals(key)) {
                // A value such as "underline overline" turns underline on; "none" turns it off.
                s.underline = value.contains("underline");
            }
        }
    }

    private static BaseColor parseCssColor(String value, BaseColor fallback) {
        String v = value.trim().toLowerCase();
        try {
            // Only the six-digit hex form is read, e.g. "#ff8000" gives 255, 128, 0. Three-digit
            // forms and colour names return the fallback.
            if (v.startsWith("#") && v.length() == 7) {
                return new BaseColor(Integer.parseInt(v.substring(1, 3), 16), Integer.parseInt(v.substring(3, 5), 16),
                        Integer.parseInt(v.substring(5, 7), 16));
            }
            if (v.startsWith("rgb(") && v.endsWith(")")) {
                // Passes the inside of the parentheses, e.g. "0,0,255" from "rgb(0,0,255)", to the
                // XFA colour parser.
                return XFAUtil.parseXfaColor(v.substring(4, v.length() - 1));
            }
        } catch (NumberFormatException e) {
            return fallback;
        }
        return fallback;
    }

    // ---- embedded references

    /**
     * The text of an embedded reference: the formatted (or raw) value of the node it names, "" when
     * it cannot be found.
     */
    private String resolveEmbed(Chunk chunk) {
        String ref = (String) chunk.getAttributes().get(EMBED);
        if (flattenerContext == null || ref == null) {
            return "";
        }
        // A leading # is removed, so "#field" and "field" resolve alike.
        if (ref.startsWith("#")) {
            ref = ref.substring(1);
        }
        // The current node is set to this drawer's positioner so the reference resolves relative
        // to it. The finally block restores it on every return and exception.
        Positioner previous = flattenerContext.getCurrentNode();
        try {
            if (positioner != null) {
                flattenerContext.setCurrentNode(positioner);
            }
            Positioner node = flattenerContext.resolvePositioner(ref);
            if (node == null) {
                return "";
            }
            // raw mode reads the node's rawValue script property; otherwise the formatted value is
            // used.
            Object value = "raw".equals(chunk.getAttributes().get(EMBED_MODE))
                    ? ScriptableObject.getProperty(node, "rawValue") : node.getFormattedValue();
            // A null, undefined or missing value shows as empty text.
            return value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND ? "" : value.toString();
        } catch (RuntimeException e) {
            return "";
        } finally {
            flattenerContext.setCurrentNode(previous);
        }
    }

    // ---- layout

    private float paraValue(String name) {
        // Para attributes are lengths converted to points; a missing one counts as 0.
        String v = para.get(name);
        return v != null ? toPt(v) : 0;
    }

    /**
     * Breaks the content into lines that fit the width (no wrapping when width is null).
     */
    List<Line> layout(Float width) {
        List<Line> lines = new ArrayList<Line>();
        float marginLeft = paraValue("marginLeft");
        // A null width makes the space unlimited, so only hard breaks split lines. For example,
        // width 200 with marginLeft 10 and marginRight 5 leaves 185.
        float avail = width == null ? Float.MAX_VALUE : width - marginLeft - paraValue("marginRight");
        // The first line gets textIndent and spaceAbove. Lines after a hard break get textIndent
        // again, and wrapped lines get neither.
        Line line = newLine(lines, para.get("hAlign"), paraValue("textIndent"), paraValue("spaceAbove"));
        // Tracks the current alignment. A chunk's text-align changes it for the rest of the
        // paragraph, but changes the current line only if nothing is on it yet.
        String hAlign = line.hAlign;
        for (Element e : content) {
            for (Chunk c : e.getChunks()) {
                // Embeds are resolved again on every layout, so getHeight, getWidth and each draw
                // see the value current at that moment.
                String text = c.getAttributes().get(EMBED) != null ? resolveEmbed(c) : c.getContent();
                if (c.getAttributes().get(TEXT_ALIGN) != null) {
                    hAlign = (String) c.getAttributes().get(TEXT_ALIGN);
                    if (line.pieces.isEmpty()) {
                        line.hAlign = hAlign;
                    }
                }
                BaseFont bf = c.getFont().getBaseFont();
                float size = c.getFont().getSize();
                // The chunk's size counts for the line even when its text is empty.
                line.size = Math.max(line.size, size);
                int i = 0;
                while (i < text.length()) {
                    char ch = text.charAt(i);
                    if (ch == '\n' || ch == '\r') {
                        // CR LF counts as one break; a lone CR or LF is a break too.
                        if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                            i++;
                        }
                        // The ended line becomes last, alignment goes back to the para's hAlign,
                        // and the new line takes the chunk size so an empty line still has height.
                        line.last = true;
                        hAlign = para.get("hAlign");
                        line = newLine(lines, hAlign, paraValue("textIndent"), 0);
                        line.size = size;
                        i++;
                        continue;
                    }
                    if (ch == '\t') {
                        // The position is measured from the line start including indent, which
                        // does not yet hold marginLeft. For example, with no tab settings and x at
                        // 50, the tab goes to 72 and its piece is 22 wide.
                        float to = tabPosition(c, line.width + line.indent);
                        Piece tab = new Piece("", c.getFont(), c);
                        tab.width = Math.max(0, to - line.width - line.indent);
                        addPiece(line, tab);
                        i++;
                        continue;
                    }
                    int end = i;
                    // Collects a run of only spaces or only non-spaces that stops at any break or
                    // tab, e.g. "ab  cd" yields "ab", "  " and "cd".
                    boolean space = ch == ' ';
                    while (end < text.length() && (text.charAt(end) == ' ') == space
                            && "\n\r\t".indexOf(text.charAt(end)) < 0) {
                        end++;
                    }
                    String word = text.substring(i, end);
                    float w = bf.getWidthPoint(word, size);
                    // Only a non-space run wraps, and only when the line already has pieces.
                    // Spaces never wrap and may run past the width until trimmed.
                    if (!space && line.width + line.indent + w > avail && !line.pieces.isEmpty()) {
                        trimTrailingSpace(line);
                        line = newLine(lines, hAlign, 0, 0);
                        line.size = size;
                    }
                    // Spaces are dropped only when the previous line was wrapped; spaces at the
                    // very start or after a hard break are kept.
                    if (space && line.pieces.isEmpty() && lines.size() > 1 && !lines.get(lines.size() - 2).last) {
                        // spaces at a wrapped line start are dropped
                        i = end;
                        continue;
                    }
                    // a word longer than the whole line is cut where it overflows
                    while (!space && line.width + line.indent + w > avail && word.length() > 1) {
                        // Searches from the longest prefix down but never below one character, so
                        // each pass places something and the loop ends. For example, a word 250
                        // wide with 100 available is split into parts of at most 100 each, one per
                        // line.
                        int cut = word.length() - 1;
                        while (cut > 1 && line.width + line.indent + bf.getWidthPoint(word.substring(0, cut), size) > avail) {
                            cut--;
                        }
                        Piece part = new Piece(word.substring(0, cut), c.getFont(), c);
                        part.width = bf.getWidthPoint(part.text, size);
                        addPiece(line, part);
                        word = word.substring(cut);
                        w = bf.getWidthPoint(word, size);
                        // Each cut part closes its line, and the rest of the word goes on a fresh
                        // one.
                        line = newLine(lines, hAlign, 0, 0);
                        line.size = size;
                    }
                    Piece p = new Piece(word, c.getFont(), c);
                    p.width = w;
                    addPiece(line, p);
                    i = end;
                }
            }
        }
        // The last line loses its trailing spaces and counts as last, so justify leaves it ragged.
        trimTrailingSpace(line);
        line.last = true;
        for (Line l : lines) {
            // A line that never got a size, such as the only line of empty content, takes the base
            // font size so it still has a leading.
            if (l.size == 0) {
                l.size = base.size;
            }
            // marginLeft is added only now, since wrapping already measured against a width
            // without it; from here on indent holds the full left offset used in drawing.
            l.indent += marginLeft;
        }
        return lines;
    }

    private static Line newLine(List<Line> lines, String hAlign, float indent, float spaceAbove) {
        Line line = new Line();
        line.hAlign = hAlign;
        line.indent = indent;
        line.spaceAbove = spaceAbove;
        lines.add(line);
        return line;
    }

    private static void addPiece(Line line, Piece p) {
        // Pieces sit end to end, each starting at the width reached before it.
        p.x = line.width;
        line.width += p.width;
        line.size = Math.max(line.size, p.font.getSize());
        line.pieces.add(p);
    }

    private static void trimTrailingSpace(Line line) {
        // Removes whitespace-only pieces from the end; tab pieces have empty text and stay.
        while (!line.pieces.isEmpty() && line.pieces.get(line.pieces.size() - 1).text.trim().isEmpty()
                && line.pieces.get(line.pieces.size() - 1).text.length() > 0) {
            line.width -= line.pieces.remove(line.pieces.size() - 1).width;
        }
    }

    /**
     * Takes the first explicit stop to the right of x, else the next multiple of the interval. A
     * non-positive interval keeps x, giving a zero-width tab. Without settings a 36 pt grid is
     * used, e.g. x 72 gives 108, since an exact multiple moves to the next one.
     */
    private static float tabPosition(Chunk c, float x) {
        Object settings = c.getAttributes().get(Chunk.TABSETTINGS);
        if (settings instanceof TabSettings) {
            for (TabStop stop : ((TabSettings) settings).getTabStops()) {
                if (stop.getPosition() > x) {
                    return stop.getPosition();
                }
            }
            float interval = ((TabSettings) settings).getTabInterval();
            return interval > 0 ? (float) (Math.floor(x / interval) + 1) * interval : x;
        }
        return (float) (Math.floor(x / 36) + 1) * 36;
    }

    private float leading(Line line) {
        // A para lineHeight above zero fixes every line's leading; otherwise it follows the line's
        // largest font size.
        float lineHeight = paraValue("lineHeight");
        return lineHeight > 0 ? lineHeight : line.size * XFAConstants.DEFAULT_LEADING_MULTIPLIER;
    }

    private float height(List<Line> lines, int from) {
        float h = 0;
        for (int i = from; i < lines.size(); i++) {
            // The first line of the range adds no spaceAbove.
            h += leading(lines.get(i)) + (i > from ? lines.get(i).spaceAbove : 0);
        }
        return h;
    }

    /**
     * Height of the laid-out text at this width (unwrapped when null), with the para's space above
     * and below.
     */
    public float getHeight(Float width) {
        // Empty text has no height, even if the para has space above or below.
        return isEmpty() ? 0 : height(layout(width), 0) + paraValue("spaceAbove") + paraValue("spaceBelow");
    }

    /**
     * Width of the longest line when nothing is wrapped, with the para's margins.
     */
    public float getWidth() {
        float w = 0;
        for (Line l : layout(null)) {
            // indent already includes marginLeft, so only marginRight is added after.
            w = Math.max(w, l.width + l.indent);
        }
        return w + paraValue("marginRight");
    }

    /**
     * The longest start of the text's first line that fits the box width in the node's font.
     */
    public static String getMaxSingleLineText(String text, XFARectangle rect, Positioner positioner, Rectangle pageSize,
            FlattenerContext flattenerContext) {
        // The -1 limit keeps empty parts, so text that starts with a line break gives "".
        String first = text.split("[\r\n]", -1)[0];
        // A box without a width is measured against the page width.
        float width = rect.getWidth() != null ? rect.getWidth() : pageSize.getWidth();
        // The drawer is made with no content only to get the node's base style and font.
        TextDrawer drawer = new TextDrawer(positioner, positioner, new ArrayList<Object>(), flattenerContext);
        Font font = drawer.createFont(drawer.base, first);
        int end = first.length();
        // Drops one character from the end until the rest fits or nothing is left.
        while (end > 0 && font.getBaseFont().getWidthPoint(first.substring(0, end), font.getSize()) > width) {
            end--;
        }
        return first.substring(0, end);
    }

    // ---- drawing

    /**
     * Draws the text into the box. With a bounding box, only the lines within it are drawn; the
     * rest is kept for the next call, which starts at the box top, and CONTENT_PART is returned.
     * Text with embedded references goes on a template that resolveEmbeddedElementsAndDraw fills.
     */
    public PositionResult.State draw(PdfContentByte canvas, XFARectangle rect, XFARectangle boundingBox) {
        // Nothing is drawn when there is no text or no positive width, yet the content counts as
        // fully placed.
        if (isEmpty() || rect.getWidth() == null || rect.getWidth() <= 0) {
            return PositionResult.State.FULL_CONTENT;
        }
        if (hasEmbeds) {
            // Without a box height, the template is as tall as the text laid out at the box width.
            float h = rect.getHeight() != null ? rect.getHeight() : getHeight(rect.getWidth());
            PdfTemplate t = canvas.createTemplate(rect.getWidth(), h);
            // The template's lower left sits at the box's left edge, h below its top.
            canvas.addTemplate(t, rect.getLlx(), rect.getUry() - h);
            deferred.add(new Object[]{t, new XFARectangle(0f, h, rect.getWidth(), h)});
            // The drawer registers with the context only for its first template; later templates
            // are filled through the same registration.
            if (deferred.size() == 1 && flattenerContext != null) {
                flattenerContext.addUnresolvedTextDrawer(this);
            }
            // Deferred text is never split over boxes, as the bounding box is not used here.
            return PositionResult.State.FULL_CONTENT;
        }
        return drawLines(canvas, rect, boundingBox);
    }

    /**
     * Resolves the embedded references again and draws the text onto the templates placed by draw.
     */
    public void resolveEmbeddedElementsAndDraw(boolean finalPass) {
        for (Object[] d : deferred) {
            PdfTemplate t = (PdfTemplate) d[0];
            // Only the final pass clears the template first, so the text drawn then replaces what
            // earlier passes put there.
            if (finalPass) {
                t.reset(false);
            }
            // Each template gets all lines from the top, with no bounding box.
            nextLine = 0;
            drawLines(t, (XFARectangle) d[1], null);
        }
    }

    private PositionResult.State drawLines(PdfContentByte canvas, XFARectangle rect, XFARectangle boundingBox) {
        // Layout is rebuilt on each call, so nextLine from an earlier call indexes lines laid out
        // again at this width.
        List<Line> lines = layout(rect.getWidth());
        float top = rect.getUry() - paraValue("spaceAbove");
        // Vertical alignment applies only to the first part of the text and only when the box
        // height is known; continued parts start at the top.
        if (nextLine == 0 && rect.getHeight() != null) {
            float free = rect.getHeight() - height(lines, 0) - paraValue("spaceAbove") - paraValue("spaceBelow");
            String vAlign = para.get("vAlign");
            // text taller than the box starts at its top
            free = Math.max(0, free);
            if ("middle".equals(vAlign)) {
                top -= free / 2;
            } else if ("bottom".equals(vAlign)) {
                top -= free;
            }
        }
        // A continued part starts no higher than the top of its bounding box.
        if (boundingBox != null && boundingBox.getUry() != null && nextLine > 0) {
            top = Math.min(top, boundingBox.getUry());
        }
        // Without a bounding box of known top and height there is no lower limit.
        float bottom = boundingBox != null && boundingBox.getUry() != null && boundingBox.getHeight() != null
                ? boundingBox.getLly() : -Float.MAX_VALUE;
        float y = top;
        for (int i = nextLine; i < lines.size(); i++) {
            Line line = lines.get(i);
            float lead = leading(line);
            // The first line drawn in a call adds no space above.
            if (i > nextLine) {
                y -= line.spaceAbove;
            }
            // Stops before the first line that would pass the bottom and keeps its index for the
            // next call. The i > nextLine test makes each call draw at least one line, so the text
            // always advances.
            if (XFAUtil.lt(y - lead, bottom) && i > nextLine) {
                nextLine = i;
                return PositionResult.State.CONTENT_PART;
            }
            // Applies only with a positive box height. The test uses the line's top, so a line
            // that starts inside the box is drawn even if it crosses its bottom.
            if (boundingBox == null && rect.getHeight() != null && rect.getHeight() > 0 && !XFAUtil.gt(y, rect.getLly())) {
                // lines below the box are not shown
                break;
            }
            // The leading's excess over the font size is split above and below, then the ascent is
            // taken off. For example, size 10 and leading 12 put the baseline 9 below y.
            drawLine(canvas, line, rect, y - (lead - line.size) / 2 - line.size * ASCENT);
            y -= lead;
        }
        // Set back only when every remaining line was drawn, so the next draw starts from the
        // first line.
        nextLine = 0;
        return PositionResult.State.FULL_CONTENT;
    }

    private void drawLine(PdfContentByte canvas, Line line, XFARectangle rect, float baseline) {
        // indent already holds marginLeft, so only marginRight is taken off here.
        float avail = rect.getWidth() - line.indent - paraValue("marginRight");
        float free = avail - line.width;
        float x = rect.getLlx() + line.indent;
        float gap = 0;
        String hAlign = line.hAlign;
        // A null or unknown hAlign leaves the line at the left.
        if ("center".equals(hAlign)) {
            x += free / 2;
        } else if ("right".equals(hAlign) || "radix".equals(hAlign)) {
            x += free;
        } else if (("justify".equals(hAlign) && !line.last || "justifyAll".equals(hAlign)) && free > 0) {
            int spaces = 0;
            for (Piece p : line.pieces) {
                spaces += p.text.length() > 0 && p.text.trim().isEmpty() ? 1 : 0;
            }
            gap = spaces > 0 ? free / spaces : 0;
        }
        // Comb cells ignore alignment, indent and justify, and the characters fill cells from the
        // box's left edge. For example, width 100 and 5 cells give cells 20 wide, and a character
        // 6 wide starts 7 into its cell.
        if (combCells > 0) {
            // each character centred in its cell of the comb
            float cell = rect.getWidth() / combCells;
            int i = 0;
            List<Piece> chars = new ArrayList<Piece>();
            for (Piece p : line.pieces) {
                for (char ch : p.text.toCharArray()) {
                    Piece c = new Piece(String.valueOf(ch), p.font, p.chunk);
                    c.width = p.font.getBaseFont().getWidthPoint(c.text, p.font.getSize());
                    c.x = i++ * cell + (cell - c.width) / 2;
                    chars.add(c);
                }
            }
            // The line is replaced in place; layout rebuilds the lines on each draw, so this does
            // not build up.
            line.pieces.clear();
            line.pieces.addAll(chars);
            x = rect.getLlx();
        }
        // Adds up the justify gaps of the space runs already passed.
        float shift = 0;
        for (Piece p : line.pieces) {
            float px = x + p.x + shift;
            Font font = p.font;
            float size = font.getSize();
            // The background entry holds a colour and four extra lengths, taken here as left,
            // below, right and above around the text.
            Object[] background = (Object[]) p.chunk.getAttributes().get(Chunk.BACKGROUND);
            if (background != null) {
                float[] extra = (float[]) background[1];
                canvas.saveState();
                canvas.setColorFill((BaseColor) background[0]);
                canvas.rectangle(px - extra[0], baseline - size * (1 - ASCENT) - extra[1],
                        p.width + extra[0] + extra[2], size + extra[1] + extra[3]);
                canvas.fill();
                canvas.restoreState();
            }
            Object settings = p.chunk.getAttributes().get(Chunk.TABSETTINGS);
            // For an empty piece, which layout creates only for tabs, every stop with a leader
            // draws it across the tab's span.
            if (p.text.isEmpty() && settings instanceof TabSettings) {
                for (TabStop stop : ((TabSettings) settings).getTabStops()) {
                    if (stop.getLeader() != null) {
                        stop.getLeader().draw(canvas, px, baseline - size * (1 - ASCENT), px + p.width,
                                baseline + size * ASCENT, baseline);
                    }
                }
            }
            // Whitespace pieces are not drawn; a space run adds the justify gap, while a tab adds
            // nothing more.
            if (p.text.trim().isEmpty()) {
                shift += p.text.isEmpty() ? 0 : gap;
                continue;
            }
            canvas.saveState();
            canvas.beginText();
            canvas.setFontAndSize(font.getBaseFont(), size);
            // A font without a colour draws in black.
            canvas.setColorFill(font.getColor() != null ? font.getColor() : BaseColor.BLACK);
            canvas.setTextMatrix(px, baseline);
            canvas.showText(p.text);
            canvas.endText();
            if (p.chunk.getAttributes().get(UNDERLINE) != null) {
                canvas.setColorStroke(font.getColor() != null ? font.getColor() : BaseColor.BLACK);
                // The line is size / 15 thick and lies size / 10 below the baseline, e.g. 0.8
                // thick and 1.2 down for size 12.
                canvas.setLineWidth(size / 15);
                canvas.moveTo(px, baseline - size / 10);
                canvas.lineTo(px + p.width, baseline - size / 10);
                canvas.stroke();
            }
            canvas.restoreState();
        }
    }
}

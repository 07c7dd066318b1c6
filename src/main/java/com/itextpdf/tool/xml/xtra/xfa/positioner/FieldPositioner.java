/*
 * Turns an XFA field into a scriptable positioned node that holds a raw value, a list of choice
 * items and font colour, and builds the text drawn for it. Items reach the field either from
 * template <items> tags through addChild or from scripts through addItem. Both paths fill two
 * parallel holder nodes plus the boundItemValues list and the displayItemElements map, which the
 * index-based item methods and createChoiceListTextContentElement read. initValues takes the raw
 * value from bound data, or from the parent's data when the field is a check button inside an
 * exclusion group, and then runs any setProperty declarations. Writes to rawValue on such a check
 * button are reported to the parent group.
 */
package com.itextpdf.tool.xml.xtra.xfa.positioner;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.TabSettings;
import com.itextpdf.text.TabStop;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.draw.DrawInterface;
import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.XFAConstants;
import com.itextpdf.tool.xml.xtra.xfa.bind.DataBindReference;
import com.itextpdf.tool.xml.xtra.xfa.bind.DataTreeResolver;
import com.itextpdf.tool.xml.xtra.xfa.bind.DataTreeResolverContext;
import com.itextpdf.tool.xml.xtra.xfa.element.ButtonElement;
import com.itextpdf.tool.xml.xtra.xfa.element.CheckButtonElement;
import com.itextpdf.tool.xml.xtra.xfa.element.TextDrawer;
import com.itextpdf.tool.xml.xtra.xfa.element.TextEditElement;
import com.itextpdf.tool.xml.xtra.xfa.element.TextElement;
import com.itextpdf.tool.xml.xtra.xfa.js.JsContainer;
import com.itextpdf.tool.xml.xtra.xfa.js.JsContent;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.js.RhinoJsNodeList;
import com.itextpdf.tool.xml.xtra.xfa.pipe.FormBuilder;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A field <br>
 * 
 * a bordered area with a caption and an optional image that displays formatted data. Use a field to display or enter
 * data in a form.
 */
public class FieldPositioner extends ContentPositioner {
    /**
     * One prototype shared by every field instance; the static block registers the script-visible
     * functions and properties on it once, when the class loads.
     */
    protected static final JsContainer fieldJsObject = new JsContainer("field");
    /**
     * Maps a bound (save) value to the display text node of the entry carrying it; with duplicate
     * bound values the last entry added wins.
     */
    private Map<String, JsContent> displayItemElements = new HashMap<String, JsContent>();
    /**
     * Bound values in list order; the list index is the item index used by getDisplayItem,
     * getSaveItem and the selectedIndex and length properties.
     */
    private List<String> boundItemValues = new ArrayList<String>();

    static {
        // Each name is resolved to the public method of the same name on this class, so renaming
        // one of those methods breaks the script binding.
        fieldJsObject.defineFunctionProperties(new String[] { "clearItems" },
                FieldPositioner.class, ScriptableObject.PERMANENT);
        fieldJsObject.defineFunctionProperties(new String[] { "addItem" }, FieldPositioner.class,
                ScriptableObject.PERMANENT);
        fieldJsObject.defineFunctionProperties(new String[] { "getDisplayItem" },
                FieldPositioner.class, ScriptableObject.PERMANENT);
        fieldJsObject.defineFunctionProperties(new String[] { "getSaveItem" },
                FieldPositioner.class, ScriptableObject.PERMANENT);
        // Each property is backed by the getter and setter pair derived from its name, such as
        // getFontColor and setFontColor.
        fieldJsObject.defineProperty("fontColor", FieldPositioner.class, ScriptableObject.EMPTY);
        fieldJsObject.defineProperty("selectedIndex", FieldPositioner.class, ScriptableObject.EMPTY);
        fieldJsObject.defineProperty("length", FieldPositioner.class, ScriptableObject.EMPTY);
    }

    public FieldPositioner(XFATemplateTag templateTag, DataTag dataTag, JsNode parent,
            FlattenerContext flattenerContext) {
        super(templateTag, dataTag, flattenerContext, parent);
        // Fields get their script members (clearItems, addItem, selectedIndex and so on) through
        // this prototype rather than as own properties.
        setPrototype(fieldJsObject);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // Read before the write because the parent group needs both the old and the new value to
        // update its own state.
        Object prevValue = getRawValue();
        super.put(name, start, value);
        if ("rawValue".equals(name)) {
            propagateValueToParentIfNeeded(value, prevValue);
        }
    }

    @Override
    protected void putCallback(String name, Object value) {
        super.putCallback(name, value);
        // FormBuilder.isNoneDataRef decides the case; when it returns false, an empty string
        // written to rawValue is replaced by a null property.
        if ("rawValue".equals(name) && "".equals(value) && !FormBuilder.isNoneDataRef(template)) {
            // if "rawValue" value is empty string and no dataBind (i.e.
            // dataRef="none") then "rawValue" property should reference
            // nothing
            // not even an empty string
            defineProperty("rawValue", null);
        }
    }

    @Override
    public boolean isBreakable() {
        // Without keep conditions, only a textEdit UI element may be split across pages; with
        // them, the field is breakable exactly when intact is "none".
        if (keepConditions == null) {
            return uiElement instanceof TextEditElement
                    && "textEdit".equals(uiElement.getTagName());
        }
        return keepConditions.getIntact().equals("none");
    }

    /**
     * 
     * The clearItems method clears the contents of the items property.
     */
    public void clearItems() {
        // The items property is expected to be a node list whose entries 0 and 1 are the display
        // holder and the bound holder that addItem or addChild attached.
        if (hasProperty(this, "items")) {
            Object itemsProp = getProperty("items");
            if (itemsProp instanceof RhinoJsNodeList) {
                deleteProperty(this, "items");
                RhinoJsNodeList nodes = getNodes();
                // Walks backwards so that deleting an entry never shifts an index that is still to
                // be visited.
                for (long ind = nodes.getLength() - 1; ind >= 0; --ind) {
                    // remove display item and bound item nodes
                    if (nodes.get(ind) == ((RhinoJsNodeList) itemsProp).get(0)
                            || nodes.get(ind) == ((RhinoJsNodeList) itemsProp).get(1)) {
                        // Matches are by object identity, so only the two holder nodes are removed
                        // and any other child node stays.
                        nodes.delete((int) ind);
                    }
                }
            }
        }
        // The Java-side lists are cleared even when no items property exists, keeping them in step
        // with the (now absent) holder nodes.
        boundItemValues.clear();
        displayItemElements.clear();
    }

    /**
     * Display holder: visible and not saved.
     */
    private DataTag createDisplayItemsTag() {
        DataTag itemsDataTag = new DataTag("items");
        itemsDataTag.getAttributes().put("save", "0");
        itemsDataTag.getAttributes().put("presence", "visible");
        itemsDataTag.getAttributes().put("id", "items");
        return itemsDataTag;
    }

    /**
     * Bound holder: hidden and saved; it carries the same id as the display holder, and only its
     * save and presence attributes tell the two apart.
     */
    private DataTag createBoundItemsTag() {
        DataTag itemBoundValuesDataTag = new DataTag("items");
        itemBoundValuesDataTag.getAttributes().put("save", "1");
        itemBoundValuesDataTag.getAttributes().put("presence", "hidden");
        itemBoundValuesDataTag.getAttributes().put("id", "items");
        return itemBoundValuesDataTag;
    }

    /**
     * The addItem method adds an entry to the list box or drop-down list. It appends the entry to the last position on
     * the list.<br>
     * Note: If boundValue is undefined, not a string or an empty string, the display value is also used as the
     * value to be saved.
     * 
     * @param value A value to be displayed in the list box or drop-down list.
     * @param boundValue The value to be saved in the form field when this entry is selected in the list.
     */
    public void addItem(String value, Object boundValue) {
        // <items> node - contains display items
        // <items> node - contain bound items

        // if itemsProperty does not exist then create it and its holder nodes
        if (!hasProperty(this, "items")) {
            // The display holder is attached before the bound holder, which is what lets entry 0
            // and entry 1 of the items list be read back below.
            JsNode itemsNode = new JsNode(createDisplayItemsTag(), this,
                    JsNode.getNotNullXFAPrototype("items"));
            JsNode itemBoundValuesNode = new JsNode(createBoundItemsTag(), this,
                    JsNode.getNotNullXFAPrototype("items"));
            addChild(itemsNode);
            addChild(itemBoundValuesNode);
        }

        // Assumes the items list has both holders; a field with only one holder would fail on
        // get(1).
        RhinoJsNodeList items = (RhinoJsNodeList) getProperty("items");
        JsNode itemsNode = (JsNode) items.get(0);
        JsNode itemsBoundValuesNode = (JsNode) items.get(1);

        // add new text element
        JsContent viewValueElement = new JsContent("text", itemsNode, JsNode.textJsObject, value);
        itemsNode.addChild(viewValueElement);

        // Example: addItem("Red", undefined) and addItem("Red", 5) both save "Red", while
        // addItem("Red", "r") saves "r".
        if (isUndefined(boundValue) || !(boundValue instanceof String)
                || ((String) boundValue).isEmpty()) {
            boundValue = value;
        }
        JsContent boundValueElement = new JsContent("text", itemsBoundValuesNode,
                JsNode.textJsObject, (String) boundValue);
        itemsBoundValuesNode.addChild(boundValueElement);

        // The bound value is the map key, so getDisplayItem and the choice-list rendering look up
        // display text through it.
        displayItemElements.put((String) boundValue, viewValueElement);
        boundItemValues.add((String) boundValue);
    }

    // XFA spec
    // The getDisplayItem method returns the display value of an entry in the list box or drop-down list.
    public String getDisplayItem(int index) {
        // Indices outside [0, length - 1] give null rather than an exception, for scripts that
        // pass arbitrary numbers.
        if (index >= 0 && index < boundItemValues.size()) {
            String boundItem = boundItemValues.get(index);
            // The map can lack the key only if the list and map fell out of step; in that case
            // null is returned.
            return displayItemElements.get(boundItem) != null ? displayItemElements.get(
                    boundItem).getStringProperty("value") : null;
        }
        return null;
    }

    // XFA spec
    // The getSaveItem method returns the save value of an entry in a list box or drop-down list.
    public String getSaveItem(int index) {
        // Same bounds rule as getDisplayItem: an out-of-range index returns null.
        if (index >= 0 && index < boundItemValues.size()) {
            return boundItemValues.get(index);
        }
        return null;
    }

    public void setSelectedIndex(int index) {
        // if index is specified:
        // * as -1 - clear the items
        // * in some correct range ([0, boundItemValues list length - 1]) -
        // set the
        // corresponding value to rawValue
        // otherwise - leave rawValue unchanged
        if (index == -1) {
            // An index of -1 clears the whole item list rather than only the selection, and
            // rawValue is left as it was.
            clearItems();
        } else if (index >= 0 && index < boundItemValues.size()) {
            // Selection is expressed solely through rawValue; no separate selected index is
            // stored.
            setRawValue(boundItemValues.get(index));
        }
    }

    public int getSelectedIndex() {
        // -1 is returned when rawValue is not a String or matches no bound value; with duplicate
        // bound values the first matching index wins.
        int index = -1;
        Object rawValue = getRawValue();
        if (rawValue instanceof String) {
            // find corresponding index of saved item and return
            index = boundItemValues.indexOf(rawValue);
        }
        return index;
    }

    public int getLength() {
        return boundItemValues.size();
    }

    public void setFontColor(String color) {
        // Walks font, fill and color through the script getters; each step is cast without a null
        // check, so the three nodes must be reachable this way.
        JsNode fontNode = (JsNode) get("font", this);
        JsNode fillNode = (JsNode) fontNode.get("fill", fontNode);
        JsNode colorNode = (JsNode) fillNode.get("color", fillNode);
        colorNode.defineProperty("value", color);
    }

    public String getFontColor() {
        // Reads through the form node tree instead of the script getters and returns null as soon
        // as font, fill or color is absent.
        FormNode fontNode = retrieveChild("font");
        if (fontNode != null) {
            FormNode fillNode = fontNode.retrieveChild("fill");
            if (fillNode != null) {
                FormNode colorNode = fillNode.retrieveChild("color");
                if (colorNode != null) {
                    return colorNode.retrieveAttribute("value");
                }
            }
        }
        return null;
    }

    @Override
    public void addChild(Tag tag) {
        // Template <items> tags are not stored as plain children; they are turned into the two
        // holder nodes plus the Java-side lists.
        if ("items".equals(tag.getName())) {
            // if itemsProperty does not exist then create it and its holder
            // node
            if (!hasProperty(this, "items")) {
                // The holders use the prototype found under "items" in nodes, unlike addItem,
                // which uses getNotNullXFAPrototype.
                JsNode itemsNode = new JsNode(createDisplayItemsTag(), this, nodes.get("items"));
                JsNode itemsBoundValuesNode = new JsNode(createBoundItemsTag(), this,
                        nodes.get("items"));
                // copy all values for <items> element
                List<Tag> tagItemsNodes = tag.getParent().getChildren("items");
                // The first <items> tag supplies display entries; a second one, when there are
                // exactly two, supplies bound values matched by position.
                if (tagItemsNodes.size() > 0 && tagItemsNodes.get(0) != null) {
                    List<Tag> itemValuesChildren = tagItemsNodes.get(0).getChildren();
                    for (int childIndex = 0; childIndex < itemValuesChildren.size(); ++childIndex) {
                        // view items
                        Tag childItemTag = itemValuesChildren.get(childIndex);
                        JsContent contentElement = new JsContent(childItemTag, itemsNode,
                                JsNode.getNotNullXFAPrototype(childItemTag.getName()));
                        itemsNode.addChild(contentElement);

                        boolean addedBoundValue = false;
                        // bound items
                        if (tagItemsNodes.size() == 2 && tagItemsNodes.get(1) != null) {
                            List<Tag> itemBoundValuesChildren = tagItemsNodes.get(1).getChildren();
                            if (childIndex < itemBoundValuesChildren.size()) {
                                // The bound child is cast to XFATemplateTag so that its raw text
                                // content can be read.
                                XFATemplateTag childBoundValueTag = (XFATemplateTag) itemBoundValuesChildren
                                        .get(childIndex);
                                JsContent boundContentElement = new JsContent(childBoundValueTag,
                                        itemsNode, JsNode.getNotNullXFAPrototype(childBoundValueTag
                                                .getName()));
                                itemsBoundValuesNode.addChild(boundContentElement);

                                List<String> content = childBoundValueTag.getContent();
                                // A bound child with no text content is stored under the empty
                                // string.
                                String contentStr = "";
                                if (content != null && !content.isEmpty()) {
                                    if (content.get(0) != null) {
                                        contentStr = content.get(0);
                                    }
                                }
                                displayItemElements.put(contentStr, contentElement);
                                boundItemValues.add(contentStr);
                                addedBoundValue = true;
                            }
                        }
                        // With no bound value at this index, the display text serves as the bound
                        // value and a copy of the display tag is placed in the bound holder,
                        // keeping both holders the same length.
                        if (!addedBoundValue) {
                            displayItemElements.put(contentElement
                                    .getStringProperty("value"), contentElement);
                            boundItemValues.add(contentElement.getStringProperty("value"));
                            itemsBoundValuesNode.addChild(new JsContent(childItemTag,
                                    itemsBoundValuesNode, JsNode.getNotNullXFAPrototype(childItemTag.getName())));
                        }
                    }
                }
                // The holders are attached only after they are filled. They are nodes, not tags,
                // so these calls go to addChild(JsTree) and not back into this method.
                addChild(itemsNode);
                // The bound holder is attached second so that it ends up as entry 1 of the items
                // list, the order addItem and clearItems rely on.
                addChild(itemsBoundValuesNode);
            }
        } else {
            super.addChild(tag);
        }
    }

    @Override
    public String getClassName() {
        return "field";
    }

    @Override
    public void initValues() {
        Object rawValue = null;
        // A check button inside an exclusion group takes its value from its own data first and
        // otherwise from the group's data, so that one group value can select the right button.
        if (isCheckButtonInsideRadioButtonList()) {
            // Only plain, non-rich, non-fictive data is used here; rich text is ignored in this
            // branch.
            if (data != null && !data.isFictive() && ((data.getRichText() == null) || data.getRichText().size() == 0)) {
                rawValue = data.getValue();
                // An empty string counts as no value, and the canonization pattern is then not
                // taken from this field's data.
                if (rawValue instanceof String && ((String) rawValue).isEmpty()) {
                    rawValue = null;
                } else {
                    inputParsingPattern = data.getCanonizationPattern();
                }
            }

            Object parentDataValue = null;
            // The group's data is consulted only when the field's own data gave nothing.
            if (rawValue == null && parent.getData() != null && !parent.getData().isFictive()) {
                DataTag parentData = parent.getData();
                if (parentData.getRichText() == null || parentData.getRichText().size() == 0) {
                    parentDataValue = parentData.getValue();
                    // The group value is adopted only by the button whose on value it equals; the
                    // other buttons leave rawValue unset.
                    if (correspondsToOnValue(parentDataValue)) {
                        rawValue = parentDataValue;
                    }
                    // The group's canonization pattern is taken even when the value does not match
                    // this button.
                    inputParsingPattern = parentData.getCanonizationPattern();
                }
            }
            if (rawValue != null) {
                setRawValue(rawValue);
            } else if (parentDataValue == null) {
                super.initValues();
            }
        } else {
            if (data != null && !data.isFictive()) {
                // Rich text is kept as the raw value as is, and no canonization pattern is taken
                // in that case.
                if (data.getRichText() != null && data.getRichText().size() > 0) {
                    rawValue = data.getRichText();
                } else {
                    // Several <value> children are joined with newlines, skipping null or empty
                    // ones: values "a", "" and "b" give "a\nb".
                    List<Tag> valueChildren = data.getChildren("value");
                    if (valueChildren.size() > 0) {
                        StringBuffer strBuff = new StringBuffer();
                        for (Tag valueChild : valueChildren) {
                            if (valueChild instanceof DataTag) {
                                String curValue = ((DataTag) valueChild).getValue();
                                if (strBuff.length() != 0 && curValue != null
                                        && curValue.length() != 0) {
                                    strBuff.append("\n");
                                }
                                if (curValue != null && curValue.length() != 0) {
                                    strBuff.append(curValue);
                                }
                            }
                        }
                        rawValue = strBuff.toString();
                    } else {
                        rawValue = data.getValue();
                    }

                    // An empty result, for example from value children that are all empty, becomes
                    // null so the field counts as having no value.
                    if (rawValue instanceof String && ((String) rawValue).isEmpty()) {
                        rawValue = null;
                    }
                    inputParsingPattern = data.getCanonizationPattern();
                }
                // Runs even when rawValue is null, so bound but empty data overrides any template
                // default.
                setRawValue(rawValue);
            } else {
                super.initValues();
            }
        }
        // setProperty tags are applied last, after the raw value is set, so that they work on the
        // fully initialised field.
        applySetPropertyTags();
    }

    /**
     * Checks if given object represents 'onValue' specified in the 'template'.
     */
    boolean correspondsToOnValue(Object rawValue) {
        if (rawValue == null) {
            return false;
        }
        // The on value comes from the checkButton settings of this field's own template.
        String onValue = CheckButtonElement.getOnValue(template);
        boolean newValueCorrespondsToOnValue = rawValue instanceof String
                && rawValue.equals(onValue);
        if (!newValueCorrespondsToOnValue && rawValue instanceof Double && onValue != null) {
            // trying to compare onValue of the underneath checkButton widget
            // with the value
            // that came from the XFA data as number. Workaround for the case
            // when check options
            // have a numeric *export* value
            try {
                // Example: data 1.0 read as a Double and on value "1" parse to the same double and
                // match; an on value that is not a number yields false.
                double onValueAsNumber = Double.parseDouble(onValue);
                newValueCorrespondsToOnValue = (Double) rawValue == onValueAsNumber;
            } catch (NumberFormatException e) {
                // just do nothing
            }
        }
        return newValueCorrespondsToOnValue;
    }

    /*
     * Check needed if current field object is drawn as checkbox and have parent exclGroup i.e. draws a radiobutton. If returns true, then use data parsing of
     * parent node and not of the current one
     */
    protected boolean isCheckButtonInsideRadioButtonList() {
        // Only a parent exclusion group qualifies, and only the first child of <ui> is checked,
        // case-insensitively, for checkButton.
        if (parent instanceof ExclGroupPositioner) {
            final Tag uiTag = template.getChild("ui", "", false);
            if (uiTag != null && uiTag.getChildren() != null && uiTag.getChildren().size() > 0) {
                Tag uiElementTag = uiTag.getChildren().get(0);
                String uiElementName = uiElementTag.getName();
                return uiElementName.equalsIgnoreCase("checkButton");
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected XFARectangle getTextArea() {
        // Once a content element has been built its rectangle is used; before that the area comes
        // from contentArea.
        return contentElement != null ? contentElement.getElementRec() : getElementArea(contentArea);
    }

    @Override
    protected TextElement createChoiceListTextContentElement(FormNode uiElementTag,
            XFARectangle textElementRect) {
        // Without a template there are no choice-list settings, so plain text content is drawn.
        if (template == null) {
            return createTextContentElement();
        }

        final String openAttribute = uiElementTag.retrieveAttribute("open");
        // For open lists every visible item is drawn as its own line; otherwise only the current
        // value is shown.
        if ("multiSelect".equals(openAttribute) || "always".equals(openAttribute)) {
            // for multiselect list show all the items as text
            Set<String> selectedBoundValues = new HashSet<String>();
            Object rawValue = getRawValue();
            String firstSelectedBoundValue = null;
            // rawValue of a multi-select list holds the selected bound values separated by
            // newlines; the first one decides which part of the list is shown.
            if (rawValue instanceof String && !((String) rawValue).isEmpty()) {
                List<String> selectedBoundValuesList = Arrays.asList(((String) rawValue)
                        .split("\n"));
                if (selectedBoundValuesList.size() > 0) {
                    firstSelectedBoundValue = selectedBoundValuesList.get(0);
                }
                selectedBoundValues.addAll(selectedBoundValuesList);
            }

            // A throwaway element with placeholder text is laid out only to learn the font that
            // the field's styling resolves to.
            Chunk dummyChunk = new Chunk("choice list item");
            Phrase dummyPhrase = new Phrase(dummyChunk);
            TextElement dummyElement = new TextElement(template, this, textElementRect, document,
                    Arrays.asList(new Element[] { dummyPhrase }), flattenerContext);
            dummyElement.createColumnText(textElementRect);
            final Font itemsFont = dummyElement.getTextDrawer().getContent().get(0).getChunks().get(0)
                    .getFont();
            final float lineHeight = itemsFont.getSize() * XFAConstants.DEFAULT_LEADING_MULTIPLIER;

            // calculate the number of elements that may fit in the area
            // ignoring the line wrap
            int itemsToFit = 0;
            // Counts full lines that fit: the first line needs one font size, each further line
            // one line height. With height 50, size 10 and line height 12, 1 + 40/12 = 4.33 is
            // truncated to 4 by the compound int assignment.
            if (getTextArea().getHeight() >= itemsFont.getSize()) {
                itemsToFit += 1 + (getTextArea().getHeight() - itemsFont.getSize()) / lineHeight;
            }

            // A selected value that is not among the bound values gives -1 and is treated like no
            // selection.
            int firstSelectedItemIndex = (firstSelectedBoundValue != null) ? boundItemValues
                    .indexOf(firstSelectedBoundValue) : -1;
            // With a selection, the window ends on the first selected item; without one, it starts
            // at item 0 and is capped by the item count.
            int maxDisplayItemIndex = firstSelectedItemIndex != -1 ? firstSelectedItemIndex : Math
                    .min(itemsToFit - 1, boundItemValues.size() - 1);
            int minDisplayItemIndex = firstSelectedItemIndex != -1 ? maxDisplayItemIndex
                    - itemsToFit + 1 : 0;
            // Example: 4 lines fit and item 1 is selected, so the window is -2 to 1; shifting by 2
            // gives 0 to 3, with the selection inside.
            if (minDisplayItemIndex < 0) {
                int delta = -minDisplayItemIndex;
                minDisplayItemIndex += delta;
                maxDisplayItemIndex += delta;
            }

            // Highlight colour shared by the selected chunk's background and the fill drawn up to
            // the tab stop.
            final BaseColor itemSelectionColor = new BaseColor(155, 192, 218);
            final float leading = lineHeight;
            // Drawn for the tab gap after a selected item, so the highlight extends from the end
            // of the text to the right edge of the line.
            DrawInterface underLine = new DrawInterface() {
                @Override
                public void draw(PdfContentByte canvas, float llx, float lly, float urx, float ury,
                        float y) {
                    canvas.saveState();
                    canvas.setColorFill(itemSelectionColor);
                    // The rectangle starts below the baseline by the leading minus the font size
                    // and is one leading tall, matching the chunk background set below.
                    canvas.rectangle(llx, lly - (leading - itemsFont.getSize()), urx - llx, leading);
                    canvas.fill();
                    canvas.restoreState();
                }
            };
            // The single tab stop sits at the full width of the text rectangle, so the highlighted
            // tab reaches the right edge.
            TabStop stop = new TabStop(textElementRect.getWidth().floatValue(), underLine);
            final TabSettings tabSettings = new TabSettings(Arrays.asList(new TabStop[] { stop }),
                    1.0f);

            // create rich text from display items elements
            List<Element> displayRichText = new ArrayList<Element>();
            // Bounded by both the computed window and the real item count, so a window wider than
            // the list never reads past its end.
            for (int ind = minDisplayItemIndex; ind <= maxDisplayItemIndex
                    && ind < boundItemValues.size(); ++ind) {

                String boundValue = boundItemValues.get(ind);
                JsContent displayValueElement = displayItemElements.get(boundValue);
                // An item without a display node falls back to its bound value as the text shown.
                String displayValue = displayValueElement != null ? displayValueElement
                        .getStringProperty("value") : boundValue;

                if (displayValue.length() > 0) {
                    Phrase itemPhrase = new Phrase();
                    // TextDrawer.getMaxSingleLineText bounds the text against the rectangle and
                    // page size, so the line count used for itemsToFit holds.
                    String maxSingleLineDisplayValue = TextDrawer.getMaxSingleLineText(
                            displayValue, textElementRect, this, document.getPageSize(),
                            flattenerContext);
                    Chunk itemChunk = new Chunk(maxSingleLineDisplayValue);
                    if (selectedBoundValues.contains(boundValue)) {
                        // Background offsets match the leading, so selected lines are filled edge
                        // to edge without gaps between them.
                        itemChunk.setBackground(itemSelectionColor, 0f, leading - itemsFont.getSize(), 0f, 0f);
                    }
                    itemPhrase.add(itemChunk);
                    // Selected lines also get a tab, whose drawing fills the rest of the line with
                    // the highlight colour.
                    if (selectedBoundValues.contains(boundValue)) {
                        itemPhrase.setTabSettings(tabSettings);
                        Chunk tabChunk = new Chunk(Chunk.TABBING);
                        tabChunk.getAttributes().put(Chunk.TABSETTINGS, tabSettings);
                        itemPhrase.add(tabChunk);
                    }
                    itemPhrase.add(new Chunk("\n"));
                    displayRichText.add(itemPhrase);
                } else {
                    // current itemElement has empty 'value' property - just
                    // move 'maxDisplayItemIndex' to one
                    // item up to fit it into text area
                    ++maxDisplayItemIndex;
                }
            }

            // create content element from list of paragraphs
            return new TextElement(template, this, textElementRect, document, displayRichText,
                    flattenerContext);
        } else {
            // create content element for corresponding display value
            Object formatRawValue = this.getFormattedValue();
            // For a closed list the formatted value is treated as a bound value and shown through
            // its display text; an unknown value is shown as it is.
            if (formatRawValue instanceof String) {
                String boundValue = (String) formatRawValue;
                JsContent displayValueElement = displayItemElements.get(boundValue);
                String displayValue = displayValueElement != null ? displayValueElement
                        .getStringProperty("value") : boundValue;
                return new TextElement(template, this, textElementRect, document, displayValue,
                        flattenerContext);
            } else {
                // Non-string values, such as rich text, fall back to the ordinary text rendering.
                return createTextContentElement();
            }
        }
    }

    @Override
    public boolean supportLegacyPlusPrint() {
        // Only button UI elements report support for legacy plus print.
        return uiElement instanceof ButtonElement;
    }

    private void propagateValueToParentIfNeeded(Object value, Object prevValue) {
        // Only check buttons in an exclusion group forward value changes; the group's value
        // resolver then updates the group's value from this child.
        if (isCheckButtonInsideRadioButtonList()) {
            ((ExclGroupPositioner) parent).getValueResolver().propagateValueFromChildToParent(value,
                    prevValue, this);
        }
    }

    private void applySetPropertyTags() {
        // Each setProperty tag sets one property of a node named by target to the value found at
        // ref in this field's data.
        List<FormNode> setPropertyTags = template.retrieveChildren("setProperty");
        for (FormNode setPropertyTag : setPropertyTags) {
            String dataRef = setPropertyTag.retrieveAttribute("ref");
            String target = setPropertyTag.retrieveAttribute("target");
            // A tag lacking ref or target, or a field without data, is skipped; the ref is
            // resolved relative to this field's own data node.
            if (target != null && dataRef != null && data != null) {
                List<Tag> propertyDataTags = new ArrayList<Tag>();
                DataBindReference reference = DataBindReference.createFromSom(dataRef);
                DataTreeResolver.fillDataList(propertyDataTags, reference, 0, data, false,
                        new DataTreeResolverContext());

                // Example: a target of "a.#b" becomes "a.b" before being passed to resolveNode.
                target = target.replaceAll("\\.#", "."); // replace ".#" with
                                                         // usual "." notation
                if (propertyDataTags.size() > 0 && propertyDataTags.get(0) instanceof DataTag) {
                    String value = ((DataTag) propertyDataTags.get(0)).getValue();
                    StringBuilder script = new StringBuilder();
                    // Both target and value are escaped so that quotes, backslashes and line
                    // breaks in them cannot end the string literals of the generated script early.
                    script.append("resolveNode").append("(\"").append(escapeJsString(target)).append("\")")
                            .append(".value=").append("\"").append(escapeJsString(value)).append("\"").append(";");
                    try {
                        evaluateScript(script.toString());
                    } catch (Exception e) {
                        LOGGER.error(
                                "Could not evaluate <setProperty> declaration with generated script: "
                                        + script.toString(), e);
                    }
                }
            }
        }
    }

    /**
     * Escapes a string so it can be placed inside a double-quoted JavaScript string literal.
     */
    private static String escapeJsString(String str) {
        // Null passes through unchanged.
        if (str == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                // U+2028 and U+2029 are escaped too because JavaScript treats them as line
                // terminators, which end a string literal in older engines.
                case '\u2028':
                    escaped.append("\\u2028");
                    break;
                case '\u2029':
                    escaped.append("\\u2029");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Logger used for errors from generated setProperty scripts.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FieldPositioner.class);
}

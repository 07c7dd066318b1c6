/*
 * Builds a tree of form nodes by merging XFA template tags with a data tree. getFormDom starts
 * buildSubForm at the template root, which creates a positioner for each container tag, binds it
 * to a data tag and hands each child container to buildSubformInstance. buildSubformInstance then
 * calls buildSubForm once per data tag that getDataList finds, and adds empty instances up to the
 * required occurrence count. Data tags are marked as used by the template tags bound to them, and
 * getDataList reads these marks so later lookups skip data already taken. The binding-parent
 * cache, the truncated-reference cache and the resolver context are shared across all of these
 * calls.
 */
package com.itextpdf.tool.xml.xtra.xfa.pipe;

import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.bind.DataBindReference;
import com.itextpdf.tool.xml.xtra.xfa.bind.DataTreeResolver;
import com.itextpdf.tool.xml.xtra.xfa.bind.DataTreeResolverContext;
import com.itextpdf.tool.xml.xtra.xfa.element.PageArea;
import com.itextpdf.tool.xml.xtra.xfa.element.PageSet;
import com.itextpdf.tool.xml.xtra.xfa.js.JsInstanceManager;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.positioner.AreaPositioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.DrawPositioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.ExclGroupPositioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.FieldPositioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.SubFormPositioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.SubformSetPositioner;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains methods to create a form DOM tree from templateDom and dataDom
 */
public class FormBuilder
{
    /**
     * Root of the template tree; getBindedParentTag stops its upward walk when it reaches this
     * tag.
     */
    private XFATemplateTag templateDom;
    /**
     * Root data tag. It can be replaced in the constructor by a named child, and "$data" and
     * global references resolve against it.
     */
    private DataTag dataDom;
    private JsNode jsForm;
    /**
     * Cached result of getFormDom; the form is built only while this is null.
     */
    private JsNode formDom;
    private FlattenerContext flattenerContext;
    /**
     * Caches, per template tag, the ancestor found by getBindedParentTag. The key is the template
     * tag alone, so the result found with the first data tag is reused for any later data tag; it
     * is cleared after a full build and after addSubformInstance.
     */
    private LinkedHashMap<XFATemplateTag, XFATemplateTag> bindedParentTags = new LinkedHashMap<XFATemplateTag, XFATemplateTag>();
    /**
     * Memoizes truncDataRef so each distinct reference ending in "[*]" is stripped only once.
     */
    private LinkedHashMap<String, String> truncatedDataRefs = new LinkedHashMap<String,String>();
    
    /**
     * Passed to DataTreeResolver.fillDataList and collects fictive data tags created during
     * lookups; buildSubformInstance replaces it before building an unbound instance so it can
     * later remove exactly those tags.
     */
    private DataTreeResolverContext dataTreeResolverContext = new DataTreeResolverContext();

    /**
     * When the template root names a data reference different from the data root's name, the
     * matching child of the data root becomes the starting data tag. For example, template dataRef
     * "form1" over a data root named "data" binds from the "form1" child; if no such child exists,
     * the data root is kept.
     */
    public FormBuilder(XFATemplateTag templateDom, DataTag dataDom, JsNode jsForm, FlattenerContext flattenerContext)
    {
        this.templateDom = templateDom;
        this.dataDom = dataDom;
        this.jsForm = jsForm;
        this.flattenerContext = flattenerContext;
        String templateDomDataRef = this.templateDom.getDataRef();
        if (dataDom != null && templateDomDataRef != null && templateDomDataRef.length() > 0 && !templateDomDataRef.equals(dataDom.getName()))
        {
            Tag d = dataDom.getChild(templateDomDataRef, "", true);
            if (d != null)
                this.dataDom = (DataTag) d;
        }
    }
    
    /**
     * Removes every "[*]" from a reference, but only when the reference ends with "[*]". For
     * example, "item[*]" becomes "item" and "a[*].b[*]" becomes "a.b", while "a[*].b" is returned
     * unchanged.
     */
    private String truncDataRef(String dataRef)
    {
        if (dataRef.endsWith("[*]"))
        {
            String trunc = truncatedDataRefs.get(dataRef);
            if (trunc == null)
            {
                trunc = dataRef.replace("[*]", "");
                truncatedDataRefs.put(dataRef, trunc);
            }
            return trunc;
        }
        else
        {
            return dataRef;
        }        
    }
    
    /**
     * Returns dataTag itself or the nearest ancestor whose name equals dataRef, or null once the
     * root is passed; dataTag must not be null.
     */
    private DataTag findDataTagInParents(DataTag dataTag, String dataRef)
    {
        if (dataRef.equals(dataTag.getName()))
            return dataTag;
        else
        {
            DataTag t = dataTag.getParent();
            if (t != null)
                return findDataTagInParents(t, dataRef);
            else
                return null;
        }        
    }
    
    /**
     * Finds the template ancestor that binds the data scope of templateTag: the closest ancestor
     * whose truncated data reference names dataTag or one of its ancestors, falling back to
     * templateDom. Callers use the result as the "binding parent" when marking or filtering data
     * usage.
     */
    private XFATemplateTag getBindedParentTag(XFATemplateTag templateTag, DataTag dataTag)
    {
        XFATemplateTag bindedParentTag = bindedParentTags.get(templateTag);
        if (bindedParentTag == null)
        {
            XFATemplateTag tag = templateTag.getParent();
            // A tag directly under the root, or under a tag named "template", maps to templateDom;
            // this early return is not cached.
            if (tag == null || "template".equals(tag.getName()))
                return templateDom;
            
            // Walk up to the closest ancestor whose data reference names an ancestor of the data tag
            while (tag != templateDom)
            {
                String dataRef = tag.getDataRef();
                if (dataRef != null && dataRef.length() > 0)
                {
                    dataRef = truncDataRef(dataRef);
                    Tag d = findDataTagInParents(dataTag, dataRef);
                    if (d != null)
                        break;
                }
                tag = tag.getParent();
            }
                        
            // If the loop ran out without a match, tag is templateDom here, so the root becomes
            // the binding parent.
            bindedParentTag = tag;
            bindedParentTags.put(templateTag, bindedParentTag);
        }
        
        return bindedParentTag;
    }
    
    
    /**
     * Records both the binding parent and the template tag as users of the data tag; getDataList
     * and hasNonEmptyDataTag later query these marks. When the two are the same tag, it is
     * recorded once.
     */
    private void markDataTagAsUsed(DataTag dataTag, XFATemplateTag templateTag, XFATemplateTag parentTag)
    {
        if (parentTag == null)
            parentTag = getBindedParentTag(templateTag, dataTag);
        
        dataTag.addUsedBy(parentTag);
        if (parentTag != templateTag)
            dataTag.addUsedBy(templateTag);
    }
    
    /**
     * Reverses markDataTagAsUsed. When parentTag is null it recomputes the binding parent, which
     * the cache keeps equal to the one used when marking.
     */
    private void undoMarkDataTagAsUsed(DataTag dataTag, XFATemplateTag templateTag, XFATemplateTag parentTag)
    {
        if (parentTag == null)
            parentTag = getBindedParentTag(templateTag, dataTag);
        
        dataTag.removeUsedBy(parentTag);
        if (parentTag != templateTag)
            dataTag.removeUsedBy(templateTag);
    }
    
    /**
     * Unmarks the whole positioner subtree. Data is resolved to its first non-fictive ancestor,
     * because marks were placed on that ancestor and not on fictive tags.
     */
    private void undoMarkDataTagAsUsed(Positioner positioner)
    {
        if (positioner.getData() != null)
            undoMarkDataTagAsUsed(getFirstNonFictiveParent(positioner.getData()), positioner.getTemplate(), null);
        for (Positioner child: positioner.getChildren())
            undoMarkDataTagAsUsed(child);
    }
    
    /**
     * Counts the fields and exclGroups under templateTag whose full data reference equals
     * fullDataRef. It looks through subforms and exclGroups bound with match="none" or unnamed
     * without a bind, and through every subformSet and area. A result above one means several
     * fields share the reference inside one instance, so extra data tags go to those fields
     * instead of to new instances.
     */
    private int matchFieldsByFullDataRefRecursively(XFATemplateTag templateTag, String fullDataRef)
    {
        int fieldsCount = 0;
        
        for (Tag t: templateTag)
        {
            // A matching exclGroup is counted here and not searched further, since this branch is
            // taken before the recursion branch.
            if (("field".equals(t.getName()) || "exclGroup".equals(t.getName())) && 
                 fullDataRef.equals(((XFATemplateTag)t).getFullDataRef()))
            {
                ++fieldsCount;
            }
            else
            {
                if ("subform".equals(t.getName()) || "exclGroup".equals(t.getName()))
                {
                    Tag bindTag = ((XFATemplateTag)t).getBind();
                    if (bindTag != null)
                    {
                        String match = bindTag.getAttributes().get("match");
                        if ("none".equals(match))
                            fieldsCount += matchFieldsByFullDataRefRecursively((XFATemplateTag)t, fullDataRef);                        
                    }
                    else if (t.getAttributes().get("name") == null)
                        fieldsCount += matchFieldsByFullDataRefRecursively((XFATemplateTag)t, fullDataRef);
                }
                else if ("subformSet".equals(t.getName()) || "area".equals(t.getName()))
                    fieldsCount += matchFieldsByFullDataRefRecursively((XFATemplateTag)t, fullDataRef);
            }
        }
        
        return fieldsCount;
    }
    
    /**
     * Treats the instance as the last one in its series, so it may trigger building the next
     * instance.
     */
    public JsNode buildSubForm(XFATemplateTag templateTag, DataTag dataTag, JsNode parentForm)
    {
        return buildSubForm(templateTag, dataTag, parentForm, true);
    }
    
    /**
     * Creates the form node for one occurrence of templateTag bound to dataTag, then builds its
     * children. It returns null when the occurrence limit is reached or the tag is not a
     * container. When the instance's data calls for another instance, it builds that instance
     * recursively and inserts it after this one.
     */
    public JsNode buildSubForm(XFATemplateTag templateTag, DataTag dataTag, JsNode parentForm, boolean lastSubformInSeries)
    {
        String dataRef = templateTag.getDataRef();
        JsInstanceManager instanceManager = null;

        // The instance manager for this template is created once per parent, then registered both
        // as a child and in the parent's lookup, so repeated calls for the same template share one
        // count.
        if (parentForm != null)
        {
            // Find or create the instance manager of this template in the parent form
            instanceManager = parentForm.getInstanceManagerByTemplate(templateTag);
            if (instanceManager == null)
            {
                instanceManager = new JsInstanceManager(templateTag, parentForm, flattenerContext);
                parentForm.addChild(instanceManager);
                parentForm.addInstanceManagerForTemplate(templateTag, instanceManager);
            }
        }
        
        // Occurrence limits apply only to subforms, page areas and ordered subformSets.
        if ("subform".equals(templateTag.getName()) || "pageArea".equals(templateTag.getName()) || isOrderedSubformSet(templateTag))
        {
            // By operator precedence this reads (manager exists and count >= max) or minOccur >
            // maxOccur. Either way, no instance is built and the method returns null.
            if (instanceManager != null && (instanceManager.getCount().intValue() >= instanceManager.getMax().intValue()) || templateTag.getMinOccur() > templateTag.getMaxOccur())
            {
                // Examine whether siblings of this tag
                // have to be processed after this tag is processed
                boolean canSiblingsBeBound = false;
                // Checks whether a later sibling with the same full data reference can still take
                // data from the parent data tag; if so, that sibling consumes the remaining data
                // instead of a repeat of the enclosing form.
                List<Tag> allSiblingTags = templateTag.getParent().getChildren();                
                int indexOfMe = allSiblingTags.indexOf(templateTag);
                if (indexOfMe != -1)
                {
                    List<Tag> dList = new ArrayList<Tag>();
                    for (int ind = indexOfMe + 1;ind < allSiblingTags.size();++ind)
                    {
                        if (templateTag.getFullDataRef() != null && templateTag.getFullDataRef().equals(((XFATemplateTag)allSiblingTags.get(ind)).getFullDataRef()))
                        {
                            getDataList(((XFATemplateTag)allSiblingTags.get(ind)), dataTag.getParent(), dList);
                            if (dList.size() != 0)
                            {
                                canSiblingsBeBound = true;
                                break;
                            }
                        }
                    }
                }
                
                // Otherwise, when data for this template remains and the enclosing instance is
                // unnamed or has no real data, the enclosing positioner is flagged to build its
                // next instance. For example, if a subform has max 1 and there are three rows of
                // data, the second call lands here and makes the enclosing form repeat.
                if (!canSiblingsBeBound && (parentForm instanceof Positioner))
                {
                    Positioner positioner = (Positioner)parentForm;
                    // Switches to the count of the enclosing form's own template, held by the
                    // grandparent, because that is the instance to be repeated.
                    if (parentForm.getParent() instanceof SubFormPositioner)
                        instanceManager = (((SubFormPositioner)parentForm.getParent())).getInstanceManagerByTemplate(positioner.getTemplate());
                    if (!parentForm.has("name", parentForm) || (positioner.getData() == null || positioner.getData().isFictive()))
                    {
                        if (instanceManager.getCount().intValue() < instanceManager.getMax().intValue())
                        {
                            List<Tag> dList = new ArrayList<Tag>();
                            getDataList(templateTag, dataTag.getParent(), dList);
                            if (dList.size() != 0)
                                positioner.buildNextInstance = true;
                        }
                    }
                }
                return null;
            }
                
            // The count grows only after the limit check passes, so it equals the number of
            // instances actually built.
            if (instanceManager != null)
                instanceManager.incCount();
        }
        
        
        JsNode formTag = null;
        String tagName = templateTag.getName();
        
        // exclGroup, area, subform and subformSet are matched ignoring case, while pageSet and
        // pageArea must match exactly.
        if (tagName.equalsIgnoreCase("exclGroup"))
        {
            // ExclGroup - maps to nested radio buttons
            formTag = new ExclGroupPositioner(templateTag, null, flattenerContext, parentForm);
        }
        else if (tagName.equalsIgnoreCase("area"))
        {
            // Area 
            formTag = new AreaPositioner(templateTag, null, flattenerContext, parentForm);
        }
       else if (tagName.equalsIgnoreCase("subform"))
        {
            // Subform
            formTag = new SubFormPositioner(templateTag, null, flattenerContext, parentForm);
        }
        else if (tagName.equalsIgnoreCase("subformSet"))
        {
            formTag = new SubformSetPositioner(templateTag, null, flattenerContext, parentForm);
        }
        else if (tagName.equals("pageSet"))
        {
            formTag = new PageSet(templateTag, parentForm, flattenerContext);
        }
        else if (tagName.equals("pageArea"))
        {
            formTag = new PageArea(templateTag, parentForm, null, flattenerContext);
        }
        else
        {
            // Other tags
            parentForm.addChild(templateTag);
            return null; 
        }
        
        if (formTag instanceof Positioner)
        {
            // Without its own data reference the positioner inherits dataTag unmarked. With one,
            // it binds only when the truncated reference equals the data tag's name; otherwise it
            // keeps no data.
            if (dataRef == null)
                ((Positioner)formTag).setData(dataTag);
            else
            {
                dataRef = truncDataRef(dataRef);
                if (dataTag != null && dataRef.equals(dataTag.getName()))
                {
                    ((Positioner)formTag).setData(dataTag);
                    markDataTagAsUsed(getFirstNonFictiveParent(dataTag), templateTag, null);
                }                
            }
        }
        
        if (tagName.equals("subformSet") && 
            ("choice".equals(templateTag.getAttributes().get("relation")) ||
             "unordered".equals(templateTag.getAttributes().get("relation")) ))
        {
            // Build inner subforms of a "choice" or "unordered" subformSet
            // according to the matching data tags
            
            Set<Tag> addedSubforms = new HashSet<Tag>();
            // For "choice" and "unordered" sets, the order of the data children, not the order of
            // the template, decides which inner subforms are built.
            boolean choiceRelationship = "choice".equals(templateTag.getAttributes().get("relation"));
            
            if (dataTag != null)
            {
                // Iterates a snapshot of the children, so changes to dataTag's child list during
                // the nested builds do not affect this loop.
                List<Tag> childDataTags = new ArrayList<Tag>(dataTag.getChildren());
                for (Tag childDataTag: childDataTags)
                {
                    // Each data child that produces an instance adds one to the set's count, so
                    // the loop stops once the set reaches its maximum.
                    if (instanceManager.getCount().intValue() >= instanceManager.getMax().intValue())
                        break;
                    
                    // Children of inner subforms bound with match="none"
                    // are added to the queue as additional candidates.
                    LinkedList<DescendantSubformSetCandidate> childCandidateQueue = new LinkedList<DescendantSubformSetCandidate>();
                    // Each queue entry pairs the template tag being tested with the direct child
                    // of the set that will be built if it matches.
                    for (Tag t : templateTag.getChildren())
                        childCandidateQueue.add(new DescendantSubformSetCandidate(t, t));
                    
                    Set<Tag> addedChildSubforms = new HashSet<Tag>();
                    while (!childCandidateQueue.isEmpty())
                    {
                        DescendantSubformSetCandidate candidate = childCandidateQueue.pollFirst();
                        // Once a direct child has been built for this data child, its remaining
                        // descendant candidates are skipped.
                        if (addedChildSubforms.contains(candidate.subformSetChild))
                            continue;
                        Tag t = candidate.descendant;
                        if ("subform".equals(t.getName()) || "subformSet".equals(t.getName()) || "field".equals(t.getName()))
                        {
                            // Clears any count left in this form node's manager for the candidate,
                            // so occurrence limits do not carry over from the previous data child.
                            JsInstanceManager childInstanceManager = formTag.getInstanceManagerByTemplate(t);
                            if (childInstanceManager != null)
                                childInstanceManager.resetCount(); 
                            
                            List<Tag> dList = new ArrayList<Tag>();
                            // Data is searched from the set's own data tag, then accepted only if
                            // the first hit lies at or under the current data child. For data
                            // children A then B, the template whose data is A is built first.
                            getDataList((XFATemplateTag)t, dataTag, dList); 
                                                        
                            if (dList.size() > 0 && isDescendantOf(dList.get(0), childDataTag))
                            {
                                // Data matches the current candidate: build the corresponding
                                // inner subform of the current subformSet
                                
                                boolean buildOneInstanceOnly = (choiceRelationship && dList.get(0) == childDataTag);
                                buildSubformInstance(
                                    (XFATemplateTag)candidate.subformSetChild,
                                    formTag,
                                    dataTag,
                                    buildOneInstanceOnly);
                                addedSubforms.add(candidate.subformSetChild);
                                instanceManager.incCount();
                                
                                addedChildSubforms.add(candidate.subformSetChild);
                            }
                            else
                            {
                                // add any unmatched children of "empty" inner subforms
                                // to the list of candidates
                                if (isNoneDataRef((XFATemplateTag)t))
                                {
                                    for (Tag childOfUnboundSubform: t.getChildren())
                                    {
                                        childCandidateQueue.add(new DescendantSubformSetCandidate(childOfUnboundSubform, candidate.subformSetChild));
                                    }
                                }
                            }
                        }                                
                    }
                }
            }
            
            if ("unordered".equals(templateTag.getAttributes().get("relation")))
            {
                // An unordered set also gets one build pass for each direct subform or subformSet
                // child not yet built from data.
                for (Tag t: templateTag)
                {
                    if (("subform".equals(t.getName()) || "subformSet".equals(t.getName())) && 
                        !addedSubforms.contains(t))
                    {
                        addedSubforms.add(t);
                        buildSubformInstance((XFATemplateTag)t, formTag, dataTag, false);
                        instanceManager.incCount();
                    }
                }
            }
            
            // If nothing was built and the set has minOccur > 0, its first subform or subformSet
            // child is built so that the set is not empty.
            if (instanceManager.getCount().intValue() == 0 && templateTag.getMinOccur() > 0)
            {
                for (Tag t: templateTag)
                {
                    JsInstanceManager childInstanceManager = formTag.getInstanceManagerByTemplate(t);
                    if (childInstanceManager != null)
                        childInstanceManager.resetCount();
                    
                    if ("subform".equals(t.getName()) || "subformSet".equals(t.getName()))
                    {
                        buildSubformInstance((XFATemplateTag)t, formTag, dataTag, false);
                        instanceManager.incCount();
                        break;
                    }                                
                }
            }
        }
        else
        {
            // Ordered containers build their children in template order, each against the same
            // data tag.
            for (Tag t: templateTag)
            {
                // Resets this form node's count for the child before building it, so occurrences
                // are counted per parent instance.
                JsInstanceManager childInstanceManager = formTag.getInstanceManagerByTemplate(t);
                if (childInstanceManager != null)
                    childInstanceManager.resetCount();
                
                if ("subform".equals(t.getName()) || "subformSet".equals(t.getName()) || 
                    "area".equals(t.getName()) || "exclGroup".equals(t.getName()) ||
                    "pageSet".equals(t.getName()) || "pageArea".equals(t.getName()))
                {
                    buildSubformInstance((XFATemplateTag)t, formTag, dataTag, false);
                }
                else if ("field".equals(t.getName()) || "draw".equals(t.getName()))
                {
                    List<Tag> dList = new ArrayList<Tag>();
                    
                    boolean isCheckButtonInsideRadioButtonList = false;
                    
                    // The binding parent is needed both for the checkButton test and for marking
                    // the field's data as used.
                    XFATemplateTag pTag = dataTag != null ? getBindedParentTag((XFATemplateTag)t, dataTag) : null;
                    if (pTag != null && "exclGroup".equals(pTag.getName()))
                    {
                        // Only checkButton fields nested in an exclGroup are left without data;
                        // fields with other widgets (e.g. comboBox) keep their data elements.
                        
                        FormNode uiTag = ((FormNode)t).retrieveChild("ui");
                        if (uiTag != null && uiTag.retrieveChildren() != null && uiTag.retrieveChildren().size() > 0)
                        {
                            FormNode uiElementTag = uiTag.retrieveChildren().get(0);
                            String uiElementName = uiElementTag.retrieveName();
                            if (uiElementName.equalsIgnoreCase("checkButton"))
                            {
                                isCheckButtonInsideRadioButtonList = true;
                            }
                        }
                    }
                    
                    // Draw elements never look up data.
                    if (!"draw".equals(t.getName()))
                        getDataList((XFATemplateTag)t, dataTag, dList); 
                    
                    // A required field with no matching data gets fictive data created for it.
                    if ("field".equals(t.getName()) && dList.size() == 0 && ((XFATemplateTag)t).getMinOccur() > 0)
                        getDataList((XFATemplateTag)t, dataTag, dList, true);
                    
                    if (!isCheckButtonInsideRadioButtonList && (dList.size() > 0))
                    {
                        String tFullDataRef = ((XFATemplateTag)t).getFullDataRef();
                        DataTag d = (DataTag)dList.get(0);
                        String fieldDataRef = ((XFATemplateTag)t).getDataRef();
                        // An optional field is skipped when its first data tag does not carry the
                        // field's own truncated reference name. For example, a field with dataRef
                        // "amount" whose first data tag is "total" is not built.
                        if ((((XFATemplateTag)t).getMinOccur() == 0) && (d == null || !truncDataRef(fieldDataRef).equals(d.getName())))
                            continue;

                        // Only the first data tag is bound. Marking it used by the binding parent
                        // makes getDataList skip it for the next field or instance with the same
                        // reference.
                        JsNode field = buildField((XFATemplateTag)t, d, formTag, flattenerContext);
                        markDataTagAsUsed(getFirstNonFictiveParent(d), (XFATemplateTag)t, pTag);
                        formTag.addChild(field);

                        // Example: three "item" data tags and a single "item" field flag the next
                        // instance; with two fields sharing that reference, the count is 2 and the
                        // fields take consecutive unused data tags instead.
                        if (dList.size() > 1 && matchFieldsByFullDataRefRecursively(pTag, tFullDataRef) <= 1)
                        {
                            // More data tags than fields with the same full data reference:
                            // the next subform instance has to be built
                            if (formTag instanceof Positioner)
                                ((Positioner)formTag).buildNextInstance = true;
                        }
                    }
                    else
                    {
                        // Field has no matching data entry.
                        // Nevertheless, it should be included into the form DOM
                        // unless its minOccur is 0.
                        if (((XFATemplateTag)t).getMinOccur() != 0)
                            formTag.addChild(buildField((XFATemplateTag)t, null, formTag, flattenerContext));
                    }
                }
                else
                {
                    // Other child tags are copied into the form node unless their minOccur is 0.
                    if (((XFATemplateTag)t).getMinOccur() != 0)
                        // Add other tags to formTag children
                        formTag.addChild(t);
                }
            }
        }
        
        if (formTag instanceof Positioner &&
            ((Positioner)formTag).buildNextInstance)
        {
            // Build next instance of the form only
            // if it is the last form in the series
            if (lastSubformInSeries)
            {
                // The repeat is built with the same template and data. Because data already marked
                // as used is filtered out by getDataList, its fields pick up the following data
                // tags.
                JsNode newForm = buildSubForm(templateTag, dataTag, parentForm);
                if (newForm != null)
                    formTag.addAfterMe(newForm);
                else if ((parentForm instanceof SubFormPositioner) && isNoneDataRef(((SubFormPositioner)parentForm).getTemplate()))
                    ((Positioner)parentForm).buildNextInstance = true;
            }
            
            ((Positioner)formTag).buildNextInstance = false;
        }
        
        return formTag;
    }
    
    /**
     * Climbs past fictive data tags to the first real one. It returns null for null input or when
     * every ancestor is fictive.
     */
    private DataTag getFirstNonFictiveParent(DataTag tag)
    {
        while (tag instanceof DataTag  && tag.isFictive())
        {
            tag = tag.getParent();
        }
        return tag;
    }
    
    // Adds a single subform instance
    public JsNode addSubformInstance(XFATemplateTag subformTag, JsNode parent, DataTag parentDataTag)
    {
        JsNode subform = buildSubformInstance(subformTag, parent, parentDataTag, true);
        bindedParentTags.clear();
        
        return subform;
    }
    
    /**
     * Builds every instance of subformTag for the data found under parentDataTag, then pads up to
     * max(minOccur, initialOccur) with empty-data instances. It returns the last instance built,
     * or null.
     */
    public JsNode buildSubformInstance(XFATemplateTag subformTag, JsNode parent, DataTag parentDataTag, boolean onlyOneInstance)
    {
        // A tag with a data reference and minOccur 0 keeps an instance only if it ends up holding
        // real data; this does not apply when exactly one instance is requested.
        boolean zeroOccurance = !onlyOneInstance && isZeroOccurrance(subformTag);
        // List of data objects for this subform
        List<Tag> dList = new ArrayList<Tag>();
                       
        boolean continueBinding = getDataList(subformTag, parentDataTag, dList);
        
        int counter = 0;
        int maxOccur = subformTag.getMaxOccur();
        JsNode newForm = null;
        if (dList.size() > 0)
        {
            for (int i = 0; i < dList.size(); i ++)
            {
                Tag d = dList.get(i);
                String tFullDataRef = subformTag.getFullDataRef();
                XFATemplateTag pTag = getBindedParentTag(subformTag, parentDataTag);
                // Only the instance for the last data tag may trigger further repeats, so earlier
                // instances do not each start their own series.
                newForm = buildSubForm(subformTag, (DataTag)d, parent, (i == dList.size() - 1));
                if (!(zeroOccurance && (newForm instanceof Positioner) && !hasNonEmptyDataTag((Positioner)newForm)) && newForm != null)
                {    
                    if (parent != null)
                        parent.addChild(newForm);
                    counter++;
                    // By precedence this reads onlyOneInstance or (more than one data tag and
                    // several same-reference fields); in either case one added instance is enough.
                    if (onlyOneInstance || dList.size() > 1 && matchFieldsByFullDataRefRecursively(pTag, tFullDataRef) > 1)
                        break;
                }
            }
        }
        else
        {
            // if subform is bound to data but we haven't found any corresponding data tag
            // create a fictive tag
            
            DataTag dt = continueBinding ? parentDataTag : DataTag.createEmpty();
            // Except for zero-occurrence tags and subformSets, a fictive data tag is created and
            // bound in place of the missing data.
            if (dList.size() == 0 && !zeroOccurance && !"subformSet".equals(subformTag.getName()))
            {
                getDataList(subformTag, parentDataTag, dList,  true);
                if (dList.size() > 0)
                    dt = (DataTag)dList.get(0);
                
            }

            // Clean up the context data collected while building previous instances
            this.dataTreeResolverContext = new DataTreeResolverContext();
            
            newForm = buildSubForm(subformTag, dt, parent);
            // An optional instance that ended up with no real data is withdrawn: its count is
            // decremented, its usage marks are undone, and the fictive tags created during the
            // build are detached from both the data tree and the underlying nodes.
            if (zeroOccurance && (newForm instanceof SubFormPositioner) && !hasNonEmptyDataTag((Positioner)newForm))
            {
                JsInstanceManager instanceManager = (JsInstanceManager)((SubFormPositioner)newForm).getInstanceManager();
                instanceManager.decCount();
                undoMarkDataTagAsUsed((SubFormPositioner)newForm);
                List<DataTag> fictiveDataTags = this.dataTreeResolverContext.getFictiveDataTags();
                for (int i = 0;i < fictiveDataTags.size();++i)
                {
                    DataTag fictiveTag = fictiveDataTags.get(i);
                    if (fictiveTag.getParent() != null)
                        fictiveTag.getParent().getChildren().remove(fictiveTag);
                    if (fictiveTag.getNode() != null && fictiveTag.getNode().getParent() != null)
                    {
                        fictiveTag.getNode().getParent().delete(fictiveTag.getName());

                        int index = fictiveTag.getNode().getParent().getNodes().indexOfCompareReferences(fictiveTag.getNode());
                        if (index != -1)
                            fictiveTag.getNode().getParent().getNodes().delete(index);
                    }
                }
            }
            else if (newForm != null)
            {
                if (parent != null)
                    parent.addChild(newForm);
                counter++;
            }
            // We need to make sure that subform of template has
            // at least minOccur elements
        }
        
        // Example: with minOccur 1, initialOccur 3 and no data, one instance exists and two empty
        // ones are added. If the one instance already holds real data and minOccur is met, padding
        // stops.
        for (int i = counter; i < Math.max(subformTag.getMinOccur(), subformTag.getInitialOccur()); i ++)
        {
            if (counter >= subformTag.getMinOccur())
            {
                if (newForm instanceof Positioner)
                {
                    if (hasNonEmptyDataTag((Positioner)newForm))
                        break;
                }
            }
            
            // Padding instances always get a fresh empty data tag rather than the parent's data.
            newForm = buildSubForm(subformTag, DataTag.createEmpty(), parent);
            if (newForm != null)
            {    
                counter++;
                if (parent != null)
                    parent.addChild(newForm);
            }
            if (onlyOneInstance)
                break;
        }
        
        // A finite maxOccur from the template is copied onto the resulting page area.
        if (newForm instanceof PageArea &&
            maxOccur < Integer.MAX_VALUE)
            ((PageArea)newForm).setMaxOccur(maxOccur);
        
        return newForm;
    }
    
    /**
     * Removes fictive data tags from the data tree recursively
     */
    private void removeFictiveDataRecursively(DataTag dataTag)
    {
        // Fictive children are deleted from the backing node by name and dropped from the list,
        // while real children are processed recursively; the child list is rebuilt only if
        // something was dropped.
        List<Tag> newChildren = new ArrayList<Tag>();
        for (Tag t : dataTag)
        {
            if (((DataTag)t).isFictive())
            {
                if (dataTag.getNode() != null)
                    dataTag.getNode().delete(t.getName());
            }
            else
            {
                removeFictiveDataRecursively((DataTag)t);
                newChildren.add(t);
            }
        }
        if (newChildren.size() != dataTag.getChildren().size())
        {
            dataTag.getChildren().clear();
            dataTag.getChildren().addAll(newChildren);
        }
    }

    /**
     * Returns true if subformTag has a data reference and minOccur = 0.
     * 
     * @param subformTag subform element XFA template tag
     * @return true if the data reference is present and minOccur == 0
     */
    private boolean isZeroOccurrance(XFATemplateTag subformTag)
    {
        // An empty data reference still counts as present; only null does not.
        String dataRef = subformTag.getDataRef();
        int minOccur = subformTag.getMinOccur();
        if (dataRef != null && minOccur == 0)
             return true;
        else
            return false;
    }
    
    /**
     * Returns true if subformTag or its parent is a zero occurrence element
     * (has a data reference and minOccur = 0).
     * 
     * @param subformTag subform element XFA template tag
     * @return true if subformTag or its parent is a zero occurrence element
     */
    private boolean isZeroOccurranceRecursively(XFATemplateTag subformTag)
    {
        if (isZeroOccurrance(subformTag))
            return true;

        XFATemplateTag parent = subformTag.getParent();
        
        if (parent == null)
            return false;
        
        if (isZeroOccurrance(parent))
            return true;
        
        return false;
    }
    
    /**
     * Returns true only when the tag has a bind child with match="none"; a tag without a bind
     * child returns false.
     */
    public static boolean isNoneDataRef(XFATemplateTag tag)
    {
        FormNode bindNode = tag.retrieveChild("bind");
        if (bindNode != null && "none".equals(bindNode.retrieveAttribute("match")))
            return true;
        else
            return false;
    }
    
    /**
     * Returns true if formTag has a child, possibly nested, that is bound to non-empty data tag.
     * 
     * @param formTag form element
     * @return true if there is a child, possibly nested, that is bound to non-empty data tag and false otherwise
     */
    private boolean hasNonEmptyDataTag(Positioner formTag)
    {
        // Decides whether an instance holds real data. buildSubformInstance uses this to keep or
        // drop zero-occurrence instances and to stop padding once minOccur is met.
        FormNode bind;
        // Elements bound to 'global' data are not treated as non-empty here
        boolean isGlobalData = (formTag.getData() != null &&
                                !formTag.getData().isFictive() &&
                                formTag.getTemplate() != null &&
                                (bind = formTag.getTemplate().retrieveChild("bind")) != null &&
                                "global".equals(bind.retrieveAttribute("match")));
        if (!isGlobalData && 
            formTag.getData() != null &&
            !formTag.getData().isFictive() &&
            formTag.getTemplate() != null &&
            formTag instanceof FieldPositioner)
        {
            DataTag dataTag = formTag.getData();
            XFATemplateTag template = formTag.getTemplate();
            // A field counts as holding data if no template other than itself and its binding
            // parent uses the data, or if neither the field nor its direct parent is a
            // zero-occurrence tag.
            return (!formTag.getData().isUsedByAnyoneExcept(template, getBindedParentTag(template, dataTag)) || 
                    !isZeroOccurranceRecursively(formTag.getTemplate()));
        }
        else if (!isGlobalData &&
                 formTag.getData() != null &&
                 !formTag.getData().isFictive() &&
                 formTag.getTemplate() != null &&
                 formTag.getTemplate().getDataRef() != null &&
                 !isNoneDataRef(formTag.getTemplate()) && 
                 truncDataRef(formTag.getTemplate().getDataRef()).equals(formTag.getData().getName()))
        {
            // The element itself is bound to a real data tag matching its data reference
            return true;
        }
        else
        {
            // Fields and globally bound nodes that fail the tests above fall through to here, so
            // their children decide the result.
            for (Positioner t: formTag.getChildren())
            {
                if (hasNonEmptyDataTag(t))
                    return true;
            }
            return false;
        }
    }

    /**
     * Builds a field or draw element for the template tag
     *
     * @param templateTag template tag of the field or draw
     * @param dataTag data tag bound to the field
     * @param parentForm parent form element
     * @param flattenerContext flattener context
     * @return the built form element
     */
    private JsNode buildField(XFATemplateTag templateTag, DataTag dataTag, JsNode parentForm, FlattenerContext flattenerContext)
    {
        Tag bindTag =  templateTag.getBind();
        if (bindTag != null && dataTag != null)
        {
            Tag pictureTag = bindTag.getChild("picture", "");
            if (pictureTag instanceof XFATemplateTag)
            {
                List<String> content = ((XFATemplateTag)pictureTag).getContent();                
                if (content != null)
                {
                    String canonizationPattern = ((XFATemplateTag)pictureTag).getContent().get(0);
                    
                    if (canonizationPattern != null && !canonizationPattern.isEmpty() &&
                        dataTag.getCanonizationPattern() == null)
                    {
                        // If canonization pattern is present inside template, we must obey it.
                        dataTag.setCanonizationPattern(canonizationPattern);
                    }
                }
            }
        }
        
        JsNode formTag = null;
        if ("field".equals(templateTag.getName()))
            formTag = new FieldPositioner(
                    templateTag,
                    dataTag,
                    parentForm,
                    flattenerContext);
        else
            formTag = new DrawPositioner(templateTag, null, flattenerContext, parentForm);
        
        for (Tag childTag: templateTag)
            formTag.addChild(childTag);
        return formTag;
    }
    
    /**
     * Builds the form on the first call and returns the cached tree afterwards; a null result
     * leaves the cache empty, so a later call builds again.
     */
    public JsNode getFormDom()
    {
        if (formDom == null)
        {
            formDom = buildSubForm(this.templateDom, this.dataDom, this.jsForm);    
            
            // Release memory we used to make field binding decisions
            bindedParentTags.clear();
        }
        return formDom;
    }
    
    // simplified version of getDataList
    private boolean getDataList(XFATemplateTag templateTag, DataTag dataTag, List<Tag> returnDataList)
    {
        return getDataList(templateTag, dataTag, returnDataList, false);
    }
    
    /**
     * Find all data elements that can be bound to the template element
     * 
     * @param templateTag template tag (element)
     * @param dataTag data tag (node)
     * @param returnDataList list of data elements that can be bound to
     * @param createIfNotExist create fictive data elements if they don't exist
     * @return true if data elements were found, or the element is bound by name,
     *         or its binding is skipped
     */
    private boolean getDataList(XFATemplateTag templateTag, DataTag dataTag, List<Tag> returnDataList, boolean createIfNotExist)
    {
        List<Tag> dList = new ArrayList<Tag>();
            
        String dataRef = null;
        // Stays true only when the tag has no bind element.
        boolean bindByName = true;
        // Areas never bind data.
        boolean skipBinding = "area".equals(templateTag.getName());
        boolean globalReference = false;
        
        if (dataTag != null && !skipBinding)
        {
            // Remember whether a SOM expression is used
            boolean somExpression = false;
            
            // By default the tag's name is used as the data reference.
            String templateTagName = templateTag.retrieveAttribute("name");
            
                 
            if (templateTagName != null && templateTagName.length() > 0)
                dataRef = templateTagName;
            
            Tag bindTag = templateTag.getBind();
            
            if (bindTag != null)
            {
                bindByName = false;
                Map<String,String> bindTagAttrs = bindTag.getAttributes();
                String match = bindTagAttrs.get("match");
                if ("dataRef".equals(match))
                {
                    String ref = bindTagAttrs.get("ref");
                    if (ref != null && ref.length() > 0)
                    {
                        somExpression  = true;
                        dataRef = ref;
                        // Example: "$record.a.b" becomes ".a.b" and is resolved from the root of
                        // the current data tree; the leading dot is removed further down.
                        if (dataRef.startsWith("$record")) 
                        { 
                            dataRef = dataRef.substring(1+"record".length());
                            // Go all the way up
                            while (dataTag.getParent() != null)
                                dataTag = dataTag.getParent();
                        }
                        else if (dataRef.startsWith("$data"))
                        {
                            // A "$data" reference that begins with the parent's full data
                            // reference keeps only the remainder, resolved from the current data
                            // tag.
                            if (templateTag.getParent() != null && 
                                templateTag.getParent().getFullDataRef() != null &&
                                dataRef.startsWith(templateTag.getParent().getFullDataRef()))
                            {
                                // Shave off the parent's full dataRef prefix
                                dataRef = dataRef.substring(templateTag.getParent().getFullDataRef().length());
                            }
                            else
                            {
                                // Shave off $data.
                                dataRef = dataRef.substring(1+"data".length());
                                // Start from the root data element
                                dataTag = dataDom;
                            }
                        }
                        else if (dataRef.startsWith("$"))        
                        { 
                            // "$.x" resolves from the current data tag.
                            dataRef = dataRef.substring(1);
                            // the dataTag doesn't change, the reference is relative to initial dataTag
                        }
                        else if (dataRef.startsWith("!"))
                        {
                            dataRef = dataRef.substring(1);
                        }
                        else if (dataRef.startsWith(String.format("%s.%s.", "xfa", "datasets")))
                        {
                            // Absolute reference: shave off 'xfa.datasets.'
                            dataRef = dataRef.substring("xfa".length() + 1 + "datasets".length() + 1);
                        }
                    }
                }
                else if ("global".equals(match))
                {
                    // We should only go to sub-forms that are "bound" to global data
                    globalReference = true;
                }
                else if ("none".equals(match))
                {
                    // No data binding for this element
                    dataRef = null;
                    skipBinding = true;
                }
                else
                {
                    // Binding by name selects every data tag with that name; for example, "item"
                    // becomes "item[*]". buildSubForm strips the suffix with truncDataRef to
                    // compare names.
                    if (dataRef != null && dataRef.length() > 0)
                        dataRef += "[*]";
                }
            }
            else
            {
                if (dataRef != null && dataRef.length() > 0)
                    dataRef += "[*]";
            }
            
            if (globalReference)
            {
                // Global references are looked up under the root data tag, regardless of the
                // current data tag.
                Tag d = null;
                if (dataDom != null)
                    d = dataDom.getChild(dataRef, "", true);                    
                if (d != null)
                    dList.add(d);
            }
            else if (dataRef != null && dataRef.length() > 0)
            {
                if (dataRef.startsWith("."))
                    dataRef = dataRef.replaceFirst(".", "");
                DataBindReference reference = null;
                // References taken from a bind ref are parsed as SOM expressions; name-based ones
                // are parsed as simple references.
                if (somExpression)
                    reference = DataBindReference.createFromSom(dataRef);
                else
                    reference = DataBindReference.createSimple(dataRef);
                
                // Matches are appended to dList; when createIfNotExist is set, missing tags are
                // created as fictive ones and recorded in the resolver context.
                DataTreeResolver.fillDataList(dList, reference, 0, dataTag, createIfNotExist, dataTreeResolverContext);
            }    
            
        }
        
        // Data tags not yet used by the binding parent are always returned. A used tag is still
        // returned when the reference has no "[*]". When "[*]" appears only in the middle of the
        // reference, it is returned if neither this tag nor any sibling uses it. Name-based
        // references ending in "[*]" never get used tags back.
        if (dataRef != null)
        {
            XFATemplateTag pTag = getBindedParentTag(templateTag, dataTag);
            int dListSize = dList.size();
            for (int i = 0; i < dListSize; i++)
            {
                Tag initialTag = dList.get(i);
                DataTag d = getFirstNonFictiveParent((DataTag)initialTag);

                if (d.isUsedBy(pTag))
                {
                    if (!dataRef.contains("[*]"))
                    {
                        returnDataList.add(initialTag);
                    }
                    else if (!d.isUsedBy(templateTag) && !dataRef.endsWith("[*]"))
                    {
                        boolean usedByNeighbor = false;
                        for (Tag neighborTag: templateTag.getParent().getChildren())
                        {
                            if (d.isUsedBy((XFATemplateTag)neighborTag))
                            {
                                usedByNeighbor = true;
                                break;
                            }
                        }
                        
                        if (!usedByNeighbor)
                        {
                            // None of the sibling tags is bound to this data tag
                            returnDataList.add(initialTag);
                        }
                    }
                }
                else
                {
                    // This data tag is not marked as used by the parent
                    returnDataList.add(initialTag);
                }
            }
        }
        
        // Returns false only when nothing was found for a tag that has a bind element other than
        // match="none" and is not an area.
        if (returnDataList.size() == 0 && !bindByName && !skipBinding)
            return false;
        else
            return true;
    }
    
    
    /**
     * A queue entry used by buildSubForm for choice and unordered subformSets. descendant is
     * tested against the data, and subformSetChild is built when it matches.
     */
    private static class DescendantSubformSetCandidate
    {
        public Tag descendant;
        public Tag subformSetChild;
        
        public DescendantSubformSetCandidate(Tag descendant, Tag subformSetChild)
        {
            this.descendant = descendant;
            this.subformSetChild = subformSetChild;
        }
        
    }
    
    /**
     * A subformSet with no relation attribute counts as ordered.
     */
    private static boolean isOrderedSubformSet(XFATemplateTag tag)
    {
        String relation = tag.getAttributes().get("relation");
        return (relation == null || "ordered".equals(relation)) &&
            "subformSet".equals(tag.getName());
    }
    
    /**
     * Compares by reference while walking up from tag, so a tag counts as a descendant of itself.
     */
    private static boolean isDescendantOf(Tag tag, Tag potentialAncestor)
    {
        while (tag != null && tag != potentialAncestor)
            tag = tag.getParent();
        
        return (tag == potentialAncestor); 
    }
}

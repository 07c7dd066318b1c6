/*
 * Lays out and draws an XFA subform and makes it reachable from Rhino scripts by its name, its
 * instance manager and its instance index. initLayout places the visible children, records their
 * boxes in internalBoxes and picks the tagging role, and adjustContentArea and applyAlignment then
 * size the subform and shift children from those boxes. position first calls checkOverflowing,
 * which walks the children to find where the page content area ends or a break fires. It then
 * draws the children, often each onto its own duplicate canvas, merges those canvases into the
 * page canvas, and returns the positioner where the next page must resume, or null. Break
 * conditions come from the template's break nodes and are used from the front of two queues. Each
 * check that does not fire removes the front entry, so the order of calls matters.
 * flattenerContext's current node is switched to this subform while children are placed or drawn.
 */
package com.itextpdf.tool.xml.xtra.xfa.positioner;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.tool.xml.Tag;
import com.itextpdf.tool.xml.xtra.xfa.element.BreakConditions;
import com.itextpdf.tool.xml.xtra.xfa.element.ContentArea;
import com.itextpdf.tool.xml.xtra.xfa.element.KeepConditions;
import com.itextpdf.tool.xml.xtra.xfa.element.PageArea;
import com.itextpdf.tool.xml.xtra.xfa.element.PositionResult;
import com.itextpdf.tool.xml.xtra.xfa.element.TrailerLeaderElement;
import com.itextpdf.tool.xml.xtra.xfa.js.JsContainer;
import com.itextpdf.tool.xml.xtra.xfa.js.JsInstanceManager;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.js.JsTree;
import com.itextpdf.tool.xml.xtra.xfa.js.RhinoJsNodeList;
import com.itextpdf.tool.xml.xtra.xfa.js.ScriptString;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.PdfCanvasForInvisibleElements;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

public class SubFormPositioner extends Positioner {
    /**
     * Prototype shared by all subforms: the read-only properties instanceManager and instanceIndex
     * and the function addInstance are bound by name to getInstanceManager, getInstanceIndex and
     * addInstance in this class.
     */
    protected static final JsContainer subformJsObject;
    static{
        subformJsObject=new JsContainer("subform");
        subformJsObject.defineProperty("instanceManager", SubFormPositioner.class, READONLY);
        subformJsObject.defineProperty("instanceIndex", SubFormPositioner.class, READONLY);
        subformJsObject.defineFunctionProperties(new String[] {"addInstance"}, SubFormPositioner.class, READONLY);
    };
    /**
     * Child node names read by createBreakConditions in this order; an "overflow" node read after
     * "break" replaces the overflow condition that the "break" node set.
     */
    public static final List<String> breakConditionNodes=Arrays.asList("break","overflow","breakAfter","breakBefore");
    /**
     * Bounding boxes of the placed, non-hidden, active children; filled by initLayout and rebuilt
     * by a relayout that does work; read for the subform's extent, row height and alignment.
     */
    private final List<XFARectangle> internalBoxes;
    /**
     * Common rectangle of internalBoxes, built by initInternalBBox the first time alignment needs
     * it and reused after that.
     */
    protected XFARectangle internalBBox;
    /**
     * Pending break-before conditions; only the first entry is evaluated, and
     * checkBreakBeforeCondition(PageArea) removes it when it does not fire.
     */
    protected LinkedList<BreakConditions> breakBefore;
    /**
     * Pending break-after conditions; getFirstBreakAfter exposes the head, and position may push a
     * finished last child's condition to the front.
     */
    protected LinkedList<BreakConditions> breakAfter;
    /**
     * Single overflow break; if several nodes define one, the last one read is kept.
     */
    protected BreakConditions breakOverflow;
    /**
     * Per-child duplicate canvases for "position" and "row" layouts; null until the first position
     * call for those layouts, and set back to null once a call draws everything.
     */
    protected List<PdfContentByte>canvases;
    /**
     * Children whose template has no name attribute; names inside them resolve as if they were
     * declared on this subform.
     */
    protected List<SubFormPositioner> childUnnamedSubforms;
	public SubFormPositioner(XFATemplateTag templateHandler,
			DataTag nodeHandler, FlattenerContext flattenerContext,
			JsNode parent) {
		super(templateHandler, nodeHandler, flattenerContext, parent);
        internalBoxes=new ArrayList<XFARectangle>();
        breakBefore=new LinkedList<BreakConditions>();
        breakAfter=new LinkedList<BreakConditions>();
        breakOverflow=null;
        canvases=null;
        childUnnamedSubforms=new ArrayList<SubFormPositioner>();
        // Scripts see the prototype's members, and the subform registers itself under its own name
        // unless that property already exists, so its name resolves to itself in its own scope.
        setPrototype(subformJsObject);
        String name = this.getName();
        if(!hasProperty(this, name)) {
            defineProperty(name, this);
        }
        // Starts empty unless a background or border is drawn; initLayout and relayout clear this
        // once a child is found to be non-empty.
        isEmpty=!isBackgroundOrBorderExist();
	}
	
    @Override
    public Object get(String name, Scriptable start) {
        Object baseResult=super.get(name, start);
        if(this==start&&baseResult==NOT_FOUND){
            Object searchResult=resolveNameFromUnnamedSubformRecursively(name);
            if(searchResult!=null)return searchResult;
        }
        return baseResult;
    }
    /**
     * Depth-first: own property first, then each unnamed child in the order added, returning the
     * first hit; a node list gives its first item. Only positioners and instance managers count,
     * and a found name that holds another value returns null without searching the children.
     */
    public Object resolveNameFromUnnamedSubformRecursively(String name){
        if(has(name, this)){
            Object result=get(name, this);
            if (result instanceof RhinoJsNodeList)
                result=((RhinoJsNodeList)result).get(0);
            return (result instanceof Positioner || result instanceof JsInstanceManager)?result:null;
        }else{
            for (SubFormPositioner unnamedSubform : childUnnamedSubforms) {
                Object childResult=unnamedSubform.resolveNameFromUnnamedSubformRecursively(name);
                if(childResult!=null)return childResult;
            }
            return null;
        }
    }
    /**
     * Unlike the single lookup, this gathers matches from this level and every unnamed descendant:
     * a node list adds all its items, and the subform itself is never added.
     */
    public List<Object> resolveAllFromUnnamedSubformRecursively(String name){
        List<Object> resolvedInstances=new ArrayList<Object>();
        if(has(name, this)){
            Object result=get(name, this);
            if (result instanceof RhinoJsNodeList)
                resolvedInstances.addAll((List<?>)result);
            else if((result instanceof Positioner || result instanceof JsInstanceManager)&&!result.equals(this))
                resolvedInstances.add(result);
        }
        for (SubFormPositioner unnamedSubform : childUnnamedSubforms) {
            List<Object> childResult=unnamedSubform.resolveAllFromUnnamedSubformRecursively(name);
            if(childResult!=null)
                resolvedInstances.addAll(childResult);
        }
        return resolvedInstances;
    }
    /**
     * Records unnamed subform children so that name resolution can look through them.
     */
    public void addChild(JsTree child){
        super.addChild(child);
        if(child instanceof SubFormPositioner){
            if(((SubFormPositioner)child).getTemplate().retrieveAttribute("name")==null)
                childUnnamedSubforms.add((SubFormPositioner)child);
        }
    }
    public String getClassName() {
        return "subform";
    }
    /**
     * With a parent, the parent supplies the manager that matches this template; at the root each
     * call builds a new manager with a null parent.
     */
    public Object getInstanceManager(){
        return parent!=null?parent.getInstanceManagerByTemplate(template):new JsInstanceManager(template, parent, flattenerContext);
    }
    public JsInstanceManager getInstanceManagerByTemplate(XFATemplateTag template){
        return getInstanceManagerByTemplate((Tag)template);
    }
    /**
     * Index of this object inside the parent's same-name node list: for the list [a, b, this] the
     * loop stops at 2. When the property is not a node list the result is 0, and when this object
     * is missing from the list the result equals its length.
     */
    public Object getInstanceIndex(){
        int index=0;
        Object instances=parent!=null?parent.getOwnProperty(this.getName()):null;
        if(instances instanceof RhinoJsNodeList){
            for(;index<((RhinoJsNodeList)instances).getLength()&&((RhinoJsNodeList)instances).item(index)!=this;index++);
        }
        return index;
    }
    /**
     * Delegates to the parent's instance manager for this template; does nothing at the root or
     * when the parent has no such manager.
     */
    public void addInstance(boolean bind){
        if(parent!=null){
            JsInstanceManager instanceManager=parent.getInstanceManagerByTemplate(template);
            if(instanceManager!=null)
                instanceManager.addInstance(bind);
        }
    }
    /**
     * Places each visible child while this subform is the context's current node, then restores
     * the caller. Along the way it gathers child boxes and tagging facts that decide isTagged,
     * isContentTagged and the final role.
     */
    protected void initLayout(){
        super.initLayout();
        createBreakConditions();
        Positioner caller=flattenerContext.getCurrentNode();
        flattenerContext.setCurrentNode(this);
        String layout=getLayout();
        // Only a "row" layout can be a header row (THEAD role) or a footer row (TFOOT role).
        boolean isHeadRow=false,isFootRow=false;
        if("row".equals(layout)){
            if(role==PdfName.THEAD){
                isHeadRow=true;
            }else{
                if(role==PdfName.TFOOT)
                    isFootRow=true;
            }
        }
        int taggedChildrenNumber=0;
        boolean childDiv=false;
        for(Positioner child:childElements){
            // Hidden and inactive children are not placed and contribute no internal box.
            if(child.isHidden()||child.isInactive())continue;
            child.place();
            // Once any child is non-empty, the subform stays non-empty for the rest of the loop.
            if(isEmpty)
                isEmpty=child.isEmpty();
            if(!isEmpty&&child.isContentTagged()){
                taggedChildrenNumber++;
            }else{
                if(taggedChildrenNumber<2&&!child.isEmpty()&&child.isContentTagged())
                    taggedChildrenNumber++;
            }
            // In a header row, every child whose role is not TR becomes TH, and this subform
            // becomes TR.
            if(isHeadRow&&child.role!=PdfName.TR){
                role=PdfName.TR;
                child.role=PdfName.TH;
            }
            // In a footer row, the first child whose role is not TR turns this subform into TR;
            // the flag is then cleared, so footer children keep their roles.
            if(isFootRow&&child.role!=PdfName.TR){
                role=PdfName.TR;
                isFootRow=false;
            }
            if(child.role==PdfName.DIV||child.role==PdfName.SECT)
                childDiv=true;
            addInternalBox(child.getBBox());
        }
        // Subform sets are never tagged. A DIV needs at least two tagged children and any other
        // role needs one, so a DIV with one tagged child stays untagged. A tagged DIV that holds a
        // DIV or SECT child becomes SECT.
        isContentTagged=taggedChildrenNumber>0;
        isTagged=!(this instanceof SubformSetPositioner)&&((role!=PdfName.DIV&&taggedChildrenNumber>0)||taggedChildrenNumber>1);
        if(isTagged&&role==PdfName.DIV&&childDiv){
            role=PdfName.SECT;
        }
        flattenerContext.setCurrentNode(caller);
    }
    /**
     * Turns break nodes into BreakConditions that share the node's script. A "break" node uses
     * before/after/overflow attributes with matching *Target attributes. The other nodes use
     * targetType and target and are skipped when both are absent. startNew is true only for "1",
     * ignoring case, and is never applied to overflow.
     */
    public void createBreakConditions(){
        for(String breakNodeClassName:breakConditionNodes){
            FormNode breakNode=retrieveChild(breakNodeClassName);
            if(breakNode!=null){
                ScriptString scriptString=ScriptString.createScriptString(breakNode.retrieveChild("script"));
                Map<String, String> attributes=breakNode.retrieveAttributes();
                String startNew=attributes.get("startNew");
                Boolean startNewValue=false;
                if(startNew!=null&&startNew.equalsIgnoreCase("1")){
                    startNewValue=true;
                }
                if(breakNodeClassName.equalsIgnoreCase("break")){
                    String type,target;
                    type=attributes.get("before");
                    target=attributes.get("beforeTarget");
                    if(type!=null||target!=null){
                        breakBefore.add(new BreakConditions("before",type,target,startNewValue,this,scriptString));
                    }
                    type=attributes.get("after");
                    target=attributes.get("afterTarget");
                    if(type!=null||target!=null){
                        breakAfter.add(new BreakConditions("after",type,target,startNewValue,this,scriptString));
                    }
                    type=attributes.get("overflow");
                    target=attributes.get("overflowTarget");
                    if(type!=null||target!=null){
                        breakOverflow=new BreakConditions("overflow",type,target,false,this,scriptString);
                    }
                }else{
                    String type=attributes.get("targetType"),target=attributes.get("target");
                    if(type==null&&target==null)continue;
                    if(breakNodeClassName.equalsIgnoreCase("breakBefore")){
                        breakBefore.add(new BreakConditions("before", type,target,startNewValue,this, scriptString));
                    }else if(breakNodeClassName.equalsIgnoreCase("breakAfter")){
                        breakAfter.add(new BreakConditions("after", type,target,startNewValue,this, scriptString));
                    }else{
                        breakOverflow=new BreakConditions("overflow", type,target,false,this, scriptString);
                    }
                }
            }
        }
    }
    
	@Override
	public Positioner checkOverflowing(XFARectangle parentBoundingBox,PageArea pageArea, boolean breakable,float bottomMargin) {
        // A firing break-before moves the whole subform; its front condition is handed to
        // breakConditions for the next page.
        if(checkBreakBeforeCondition(pageArea)){
            propagateBreakConditions();
            return this;
        }
        XFARectangle childPageBoundingBox = null;
        if(parentBoundingBox!=null){
            // Fit checks run only for a breakable call while the current page's content area has
            // not already been marked overflowed.
            if(breakable&&!isCurrentPageContentAreaOverflowed(pageArea)){
                // Bottom edge of the available area. A pending trailer raises it by its own
                // height, so with top 700, height 600 and a trailer 50 high the bottom moves from
                // 100 to 150.
                float contentAreaBottom=parentBoundingBox.getUry()-parentBoundingBox.getHeight();
                if(overflowConditions!=null){
                    TrailerLeaderElement trailer=overflowConditions.getCurrentTrailer();
                    if(trailer!=null){
                        // The trailer is built and placed at the origin once to measure it, and
                        // the measured box is kept on the trailer.
                        if(trailer.getBoundingBox()==null){
                            Positioner trailerPositioner=(Positioner)flattenerContext.getFormBuilder().buildSubForm(trailer.getFormTag(), null, null);
                            trailerPositioner.place(0f, 0f);
                            trailer.setBoundingBox(trailerPositioner.getBBox());
                        }
                        // No space is reserved when this subform is itself the trailer's form.
                        if(trailer.getFormTag()!=template)
                            contentAreaBottom+=trailer.getBoundingBox().getHeight();
                    }
                }
                Positioner nextBreakablePositioner=findNextBreakableElement();
                // A descendant is the next breakable element, so the decision is delegated to it.
                // If it starts with a firing break-before, this subform moves with it, unless the
                // parent is the DOM root positioner.
                if(nextBreakablePositioner!=this){
                    if(nextBreakablePositioner instanceof SubFormPositioner&&((SubFormPositioner)nextBreakablePositioner).checkBreakBeforeCondition(pageArea))
                        return parent==flattenerContext.getDomPositioner()?null:this;        
                    Positioner overflowPositioner=nextBreakablePositioner.checkOverflowing(parentBoundingBox, pageArea, breakable, 0);
                    if(overflowPositioner!=null){
                        return this;
                    }else {
                        return null;
                    }
                }else{
                    // This subform is itself the next breakable element: when it cannot be split
                    // and does not fit above contentAreaBottom, the whole subform moves.
                    if(!nextBreakablePositioner.isBreakable()){
                        if(doesNotFitContentArea(bottomMargin,contentAreaBottom))
                            return this;//positioner is not fit at all
                    }else{
                        // A breakable subform that fits may still have to move when a later
                        // sibling with a keep-previous rule is an unbreakable subform that does
                        // not fit.
                        if(parent instanceof SubFormPositioner&&isBreakable()&&!doesNotFitContentArea(bottomMargin,contentAreaBottom)){
                            Positioner nextPositionerWithKeepPrevious=((SubFormPositioner)parent).checkKeepPreviousForChildPositioner(parent.getChildren().indexOf(this)+1); 
                            if(nextPositionerWithKeepPrevious!=null&&!nextPositionerWithKeepPrevious.isBreakable()){
                                if(nextPositionerWithKeepPrevious instanceof SubFormPositioner&&nextPositionerWithKeepPrevious.doesNotFitContentArea(bottomMargin,contentAreaBottom)){
                                    nextPositionerWithKeepPrevious.doesNotFitContentArea(bottomMargin,contentAreaBottom);
                                    return this;
                                }
                            }
                        }
                    }
                }

            }
            // The child box is the parent box minus this subform's margins, converted with this
            // subform's transformation; the call without the flag undoes it before results are
            // written back.
            childPageBoundingBox = parentBoundingBox.clone();
            applyMargins(childPageBoundingBox);
            if(parent!=null)
                applyTransformationToRectangle(childPageBoundingBox,true);
        }
        Iterator<Positioner> positionItr = childElements.iterator();
        // Break-after of the previous visible subform child; when it evaluates true, the current
        // child becomes the overflow point.
        BreakConditions breakAfter=null;
        while(positionItr.hasNext()){
            Positioner p = positionItr.next();
            Positioner overflowPositioner=null;

            if(breakAfter!=null){//breakAfter from previous Positioner
                if(breakAfter.evaluate())
                    overflowPositioner=p;
            }
            if(overflowPositioner==null){
                // Hidden or inactive children are dropped from the list for good; a non-hidden,
                // active one whose break-before fires is still returned as the overflow point.
                if(!p.isVisible()&&!p.isInvisible()){
                    positionItr.remove();
                    if(!p.isHidden()&&!p.isInactive()){
                        if(p instanceof SubFormPositioner&&((SubFormPositioner)p).checkBreakBeforeCondition(pageArea)){
                            overflowPositioner=p;
                        }
                    }
                    if(overflowPositioner==null)
                        continue;
                }else if(childPageBoundingBox!=null){
                    if(p instanceof SubFormPositioner)//updating current breakAfter condition
                        breakAfter=((SubFormPositioner)p).getFirstBreakAfter();
                    // Children are checked against this subform's breakability with no extra
                    // bottom margin.
                    overflowPositioner = p.checkOverflowing(childPageBoundingBox, pageArea,isBreakable(), 0);
                }
            }
            if(overflowPositioner!=null){
                // When a child overflows at its own start, the overflow point becomes the later
                // child with the highest top, and the box ends at that top: with box top 700 and
                // neighbour top 400 the height becomes 300.
                if(p==overflowPositioner){
                    overflowPositioner=findHighestNeighbour(p);
                    childPageBoundingBox.setHeight(childPageBoundingBox.getUry()-overflowPositioner.getBBox().getUry());
                }
                if(parent!=null)
                    applyTransformationToRectangle(childPageBoundingBox);
                // parentBoundingBox takes its top from the converted child box and its height from
                // the child box after the margins are added back, so callers see only the space
                // taken before the overflow point.
                parentBoundingBox.setUry(childPageBoundingBox.getUry());
                unapplyMargins(childPageBoundingBox);
                parentBoundingBox.setHeight(parentBoundingBox.getUry()-childPageBoundingBox.getUry()+childPageBoundingBox.getHeight());
                return overflowPositioner;
            }else{
                // An empty child that fits is removed. In the DOM root with "lr-tb" layout the
                // root shifts left by that child's width so later children take its place.
                if(p.isEmpty()){
                    positionItr.remove();
                    if(flattenerContext.getDomPositioner()==this&&"lr-tb".equals(getLayout())){
                        XFARectangle rect=p.contentArea.clone();
                        p.unapplyMargins(rect);
                        move(-rect.getWidth(),0);
                    }
                }else{
                    // The first non-empty child that fits ends the check, so later children are
                    // not examined here.
                    return null;
                }                              
            }
        }
        // Reached only when every child was removed, so emptiness is recomputed from background or
        // border alone.
        isEmpty=!isBackgroundOrBorderExist();
        return null;//all processed
	}

    /**
     * Finds the next visible positioner that must stay with its predecessor. The first visible
     * child from startFrom decides: its keep-previous value is not "none", it is a subform whose
     * first visible child decides in turn, or the answer is null. With no children left, the
     * search continues after this subform inside its parent.
     */
    private Positioner checkKeepPreviousForChildPositioner(int startFrom) {
        int numberOfChildren=getChildren().size();
        for(int childInd=startFrom;childInd<numberOfChildren;childInd++){
            Positioner childPositioner=getChildren().get(childInd);
            if(childPositioner.isHidden()||childPositioner.isInactive())
                continue;
            KeepConditions nextKeepConditions=childPositioner.getKeepConditions();
            if(nextKeepConditions!=null&&!"none".equals(nextKeepConditions.getPrevious())){
                return childPositioner;
            }else{
                if(childPositioner instanceof SubFormPositioner){
                    return ((SubFormPositioner)childPositioner).checkKeepPreviousForChildPositioner(0);
                }else{
                    return null;
                }
            }
        }
        if(parent instanceof SubFormPositioner){
            return ((SubFormPositioner)parent).checkKeepPreviousForChildPositioner(parent.getChildren().indexOf(this)+1);
        }
        return null;
    }

    /**
     * Consumes the first break-before into the inherited breakConditions, or clears
     * breakConditions when none is queued.
     */
    private void propagateBreakConditions() {
        breakConditions=null;
        if(breakBefore!=null&&!breakBefore.isEmpty())
            breakConditions=breakBefore.removeFirst();
    }

    @Override
	public Positioner position(PdfContentByte canvas,
			XFARectangle parentBoundingBox, PageArea pageArea,
			boolean breakable, float bottomMargin) throws DocumentException, IOException {
        // An invisible subform draws through a PdfCanvasForInvisibleElements; one is made only
        // when the caller did not already pass one.
        if(isInvisible()&&!(canvas instanceof PdfCanvasForInvisibleElements))
            canvas=new PdfCanvasForInvisibleElements(flattenerContext);
        // The overflow check runs before anything is drawn. If it already finds a break, the page
        // area is recorded on the returned positioner, and on the next breakable subform after it,
        // and nothing is drawn.
        Positioner overflowPositioner=checkOverflowing(parentBoundingBox, pageArea, breakable, bottomMargin);
        if(overflowPositioner!=null){
            overflowPositioner.addOverflowedPageContentArea(pageArea);
            Positioner nextBreakablePositioner=overflowPositioner.findNextBreakableElement();
            if(nextBreakablePositioner instanceof SubFormPositioner)
                nextBreakablePositioner.addOverflowedPageContentArea(pageArea);
            return overflowPositioner;
        }
		if(isEmpty()) return null;
        flattenerContext.setCurrentNode(this);
		if(!childElements.isEmpty()){
			savePosState(canvas);
			PdfContentByte childCanvas=null;
			Comparator comparator=null;
            String layout=getLayout();
			// "position" and "row" layouts give each child its own canvas and draw children in
			// comparator order; other layouts share one canvas, which is duplicated when a border
			// must be drawn beneath the children.
			if("position".equals(layout)){
				comparator=new Positioner.PositionedLayoutComparator();
			}
            else if("row".equals(layout)){
				comparator=new Positioner.RowLayoutComparator();
			}
			if(comparator!=null){
                // Canvases and order are set up on the first call only; on later pages the
                // existing canvases just take the new page canvas's graphic state.
                if(canvases==null){
                    canvases=new ArrayList<PdfContentByte>();
                    populateCanvases(canvas);
                    if(flattenerContext.getDomPositioner()!=this)
                        Collections.sort(childElements, comparator);//dom positioner not sorted
                    if("position".equals(layout)){
                        sortPositionLayout(childElements,comparator);
                    }
                }else{
                    for(Iterator<PdfContentByte>canvasItr=canvases.iterator();canvasItr.hasNext();){
                        PdfContentByte nextCanvas=canvasItr.next();
                        nextCanvas.inheritGraphicState(canvas);
                    }
                }
			}else{
				childCanvas=isBackgroundOrBorderExist()?canvas.getDuplicate(true):canvas;
			}
            XFARectangle childPageBoundingBox = null;
            XFARectangle originalPageBoundingBox = null;
            if(parentBoundingBox!=null){
                childPageBoundingBox = parentBoundingBox.clone();
                originalPageBoundingBox = parentBoundingBox.clone();
                applyMargins(childPageBoundingBox);
                if(parent!=null)
                    applyTransformationToRectangle(childPageBoundingBox,true);
            }
            // Holds the break-after of the last fully drawn subform child, which is tested against
            // the next child.
            BreakConditions breakAfter=null;
            HashSet<PdfContentByte>overflowCanvas=new HashSet<PdfContentByte>();
            Iterator<Positioner> positionItr=childElements.iterator();
            List<Positioner> fullContentPositioned=new ArrayList<Positioner>();
            while(positionItr.hasNext()){
                Positioner p = positionItr.next();
                // A firing break-after from the previous child makes the current non-hidden child
                // the overflow point, carrying that condition.
                if(breakAfter!=null&&(checkBreakBeforeCondition(breakAfter, pageArea))&&!p.isHidden()){
                    overflowPositioner=p;
                    overflowPositioner.setBreakConditions(breakAfter);
                    overflowPositioner.addOverflowedPageContentArea(pageArea);
                    break;
                }
                // Hidden or inactive children are removed; one whose break-before fires becomes
                // the overflow point and takes its first break-before.
                if(!p.isVisible()&&!p.isInvisible()){
                    positionItr.remove();
                    if(!p.isHidden()&&!p.isInactive()){
                        if(p instanceof SubFormPositioner&&((SubFormPositioner)p).checkBreakBeforeCondition(pageArea)){
                            overflowPositioner=p;
                            ((SubFormPositioner)p).propagateBreakConditions();
                        }
                    }
                    if(overflowPositioner==null)
                        continue;
                }else{
                    PdfContentByte nativeCanvas=childCanvas!=null?childCanvas:p.canvas;
                    if(nativeCanvas==null)
                        nativeCanvas=canvas;
                    // Only the last child gets this subform's bottom inset plus the caller's
                    // bottom margin; every other child gets 0.
                    overflowPositioner=p.position(nativeCanvas, childPageBoundingBox,pageArea,isBreakable(), childElements.get(childElements.size()-1)==p?(getBottomInset()+bottomMargin):0);
                }
                if(overflowPositioner==null){
                    BreakConditions currentBreakConditions=null;
                    // A child drawn completely contributes its first break-after if that condition
                    // evaluates true.
                    if(p instanceof SubFormPositioner&&((SubFormPositioner)p).getFirstBreakAfter()!=null&&((SubFormPositioner)p).getFirstBreakAfter().evaluate()){
                        currentBreakConditions=((SubFormPositioner)p).getFirstBreakAfter();
                        breakAfter=currentBreakConditions;
                    }
                    XFARectangle bbox=p.getBBox();
                    // A child whose bottom reaches below the available box stays in the list for
                    // the next page, and its canvas is kept; a child that ends inside the box is
                    // removed.
                    if(childPageBoundingBox!=null&&XFAUtil.lt(bbox.getUry()-bbox.getHeight(), childPageBoundingBox.getUry()-childPageBoundingBox.getHeight())){
                        fullContentPositioned.add(p);
                        if(p.canvas!=null)
                            overflowCanvas.add(p.canvas);
                        continue;
                    }
                    positionItr.remove();
                    // When the last child finishes with a firing break-after, the condition moves
                    // from the child to the front of this subform's own queue, so the parent sees
                    // it after this subform.
                    if(p instanceof SubFormPositioner&&!positionItr.hasNext()&&currentBreakConditions!=null){
                        ((SubFormPositioner)p).breakAfter.removeFirst();
                        this.breakAfter.addFirst(new BreakConditions(currentBreakConditions,this));
                    }
                    continue;
                }else{
                    // In the DOM root with "lr-tb" layout the root shifts left by the overflowing
                    // child's left edge.
                    if(flattenerContext.getDomPositioner()==this&&"lr-tb".equals(getLayout())&&p==overflowPositioner){
                        XFARectangle rect=p.contentArea.clone();
                        p.unapplyMargins(rect);
                        move(-rect.getLlx(),0);
                    }
                }              
                // Top of the overflow region; children beside the overflowing one that start
                // higher are still drawn, and this value moves as they overflow.
                float highestOverflowUry=overflowPositioner.getBBox().getUry();
                Positioner lowestOverflowPositioner=null;
                if(p==overflowPositioner&&overflowPositioner.positionState==PositionResult.State.NO_CONTENT)
                    lowestOverflowPositioner=overflowPositioner;
                overflowCanvas.add(p.canvas);
                float childUry;
                Positioner nextOverflowPositioner;
                XFARectangle childParentContentAreaClone;
                while(positionItr.hasNext()){
                    p = positionItr.next();
                    if(!p.isVisible()&&!p.isInvisible()) continue;
                    childUry=p.getBBox().getUry();
                    // Only children whose top is above the current overflow top are drawn here,
                    // each in a copy of the box; the box bottom is lowered to whichever copy ends
                    // lower.
                    if(XFAUtil.lt(highestOverflowUry,childUry)&&this!=flattenerContext.getDomPositioner()){
                        childParentContentAreaClone=childPageBoundingBox.clone();
                        nextOverflowPositioner=p.position(childCanvas!=null?childCanvas:p.canvas, childParentContentAreaClone,pageArea,isBreakable(), 0);
                        float lly=Math.min(childPageBoundingBox.getUry()-childPageBoundingBox.getHeight(),childParentContentAreaClone.getUry()-childParentContentAreaClone.getHeight());
                        childPageBoundingBox.setHeight(childPageBoundingBox.getUry()-lly);
                        if(nextOverflowPositioner!=null){
                            childUry=nextOverflowPositioner.getBBox().getUry();
                            if(XFAUtil.lt(highestOverflowUry,childUry)){
                                // When the overflow point is split and this child fits whole, the
                                // child is pushed back to start at the overflow top; otherwise the
                                // higher child becomes the overflow point and a fully fitting
                                // earlier one is adjusted.
                                if(overflowPositioner.positionState==PositionResult.State.CONTENT_PART&&nextOverflowPositioner.positionState==PositionResult.State.FULL_CONTENT){
                                    nextOverflowPositioner.adjustContentAreaUry(highestOverflowUry);//reverse overflowed
                                }else{
                                    highestOverflowUry=childUry;//change the overflowPositioner
                                    if(overflowPositioner.positionState==PositionResult.State.FULL_CONTENT){
                                        overflowPositioner.adjustContentAreaUry(highestOverflowUry);
                                    }
                                    overflowPositioner=nextOverflowPositioner;
                                }                          
                            }else{
                                // The side child overflows lower than the current top: a
                                // whole-content overflow point is raised to that child's top,
                                // otherwise the child is aligned to the overflow top.
                                if(overflowPositioner.positionState==PositionResult.State.FULL_CONTENT){
                                    overflowPositioner.adjustContentAreaUry(childUry);
                                    highestOverflowUry=childUry;
                                }else{
                                    nextOverflowPositioner.adjustContentAreaUry(highestOverflowUry);
                                }
                                // A child that overflowed before placing anything is remembered so
                                // the box can end at its top.
                                if(nextOverflowPositioner==p&&nextOverflowPositioner.positionState==PositionResult.State.NO_CONTENT)
                                    lowestOverflowPositioner=p;
                            }
                            if(p.canvas!=null)
                                overflowCanvas.add(p.canvas);           
                        }else{
                            XFARectangle bbox=p.getBBox();
                            if(childPageBoundingBox!=null&&XFAUtil.lt(bbox.getUry()-bbox.getHeight(), childPageBoundingBox.getUry()-childPageBoundingBox.getHeight())){
                                fullContentPositioned.add(p);                               
                            }else{
                                positionItr.remove();
                            }
                            if(p.canvas!=null)
                                overflowCanvas.add(p.canvas);
                        }
                    }
                }
                // Children kept for the next page all restart at the overflow top.
                for(Positioner positioner:fullContentPositioned){
                        positioner.adjustContentAreaUry(highestOverflowUry);
                }
                if(lowestOverflowPositioner!=null)
                    childPageBoundingBox.setHeight(childPageBoundingBox.getUry()-lowestOverflowPositioner.getBBox().getUry());
                if(parent!=null)
                    applyTransformationToRectangle(childPageBoundingBox);
                parentBoundingBox.setUry(childPageBoundingBox.getUry());
                unapplyMargins(childPageBoundingBox);
                parentBoundingBox.setHeight(parentBoundingBox.getUry()-childPageBoundingBox.getUry()+childPageBoundingBox.getHeight());
                // The overflow point gets this subform's overflow break when it has no break of
                // its own, or that break's target when its own break has none.
                updateOverflowedBreakCondition(overflowPositioner);
                //setting breakAfter condition for former parent positioner
                if(breakAfter!=null&&overflowPositioner.getBreakConditions()==null){
                    overflowPositioner.setBreakConditions(breakAfter);
                }
                break;
            }
            fullContentPositioned.clear();
            // The border box keeps the original top and ends where the used space ends, plus room
            // for a pending trailer.
            if(originalPageBoundingBox!=null)
                originalPageBoundingBox.setHeight(originalPageBoundingBox.getUry()-parentBoundingBox.getUry()+parentBoundingBox.getHeight());			
            if(originalPageBoundingBox!=null&&this.overflowConditions!=null&&this.overflowConditions.getCurrentTrailer()!=null&&this.overflowConditions.getCurrentTrailer().getBoundingBox()!=null){
                originalPageBoundingBox.setHeight(originalPageBoundingBox.getHeight()+this.overflowConditions.getCurrentTrailer().getBoundingBox().getHeight());
            }
            // The border goes onto the page canvas before the children's canvases are added, so
            // children appear above it.
            restorePosState(canvas);
            drawBorder(canvas,originalPageBoundingBox);
            savePosState(canvas);
        	// Each non-empty child canvas is copied into the page canvas and emptied. On overflow,
        	// canvases of children with nothing left to draw are dropped; when everything was
        	// drawn, all canvases are discarded so the next call rebuilds them.
        	if(childCanvas==null){
                for(Iterator<PdfContentByte>canvasItr=canvases.iterator();canvasItr.hasNext();){
                    childCanvas=canvasItr.next();
                    if(childCanvas.getInternalBuffer().size()>0){
                        canvas.add(childCanvas);
                        childCanvas.reset(false);
                        if(overflowPositioner!=null){
                            if(!overflowCanvas.contains(childCanvas))
                                canvasItr.remove();
                        }
                    }
                }
                if(overflowPositioner==null){
                    canvases.clear();
                    canvases=null;
                    this.canvas=null;
                }
			}else{
				if(isBackgroundOrBorderExist())
	        		canvas.add(childCanvas);
			}
            restorePosState(canvas);
		}else{
			if(isBackgroundOrBorderExist())
				drawBorder(canvas,parentBoundingBox);
		}
        // Drawing ends with the parent as current node, not whatever node was current before the
        // call.
        flattenerContext.setCurrentNode(parent);
        positionState=overflowPositioner!=null?PositionResult.State.CONTENT_PART:PositionResult.State.FULL_CONTENT;
        updatePageNumbers();
        return overflowPositioner;
	}
    /**
     * True only when both content areas exist and a's contains b's.
     */
    private boolean nonBreakablePositionerBBoxContains(Positioner a,Positioner b){
        return a.contentArea!=null&&b.contentArea!=null&&a.contentArea.contains(b.contentArea);
    }
    @SuppressWarnings("unchecked")
    private void sortPositionLayout(List<Positioner> childElements,Comparator comparator){
        List<Positioner> result=new ArrayList<Positioner>();
        boolean[] used=new boolean[childElements.size()];
        for(int i=0;i<childElements.size();i++){
            if(!used[i]){
                Positioner p=childElements.get(i);
                for(int j=i+1;j<childElements.size();j++){
                    if(!used[j]&&!childElements.get(j).isBreakable()&&nonBreakablePositionerBBoxContains(childElements.get(j),p)){
                        result.add(childElements.get(j));
                        used[j]=true;
                    }
                }
                result.add(childElements.get(i));
                used[i]=true;
            }
        }
        childElements.clear();
        childElements.addAll(result);    
    }
    /**
     * Gives each visible or invisible child without a canvas its own duplicate of the page canvas
     * and records it for merging.
     */
    protected void populateCanvases(PdfContentByte canvas){
        for(Positioner p:childElements){
            if(p.isVisible()||p.isInvisible()){
                if(p.canvas==null){
                    p.canvas=canvas.getDuplicate(true);
                    canvases.add(p.canvas);
                }
            }
        }
    }
    protected void addInternalBox(XFARectangle internalBox){
        internalBoxes.add(internalBox);
    }
    @Override
    protected void adjustContentArea() {
        float finalWidth=getLargestUrx()-contentArea.getLlx();
        Float minW=contentArea.getMinW();
        if(minW!=null&&finalWidth<minW)
            finalWidth=minW.floatValue();
        if (contentArea.getWidth()==null) {
            contentArea.setWidth(finalWidth);
        }
        String layout=getLayout();
        if("row".equals(layout)){
            adjustContentAreaHeight(getMaxBoxHeight());
        }else if("tb".equals(layout)||"lr-tb".equals(layout)||contentArea.getHeight()==null){
            float finalHeight=contentArea.getUry()-getLowestLly();
            if(contentArea.getHeight()==null||finalHeight>contentArea.getHeight()){
                contentArea.setHeight(finalHeight);
            }
        }
    }

    @Override
    protected void adjustContentAreaHeight(float newHeight) {
        super.adjustContentAreaHeight(newHeight);
        String layout=getLayout();
        if("row".equals(layout)){
            for(Positioner p:childElements){
                if(p.isHidden()||p.isInactive())
                    continue;
                p.adjustContentAreaHeight(newHeight);
            }
        }
    }
    
    
	@Override
	public void relayout(boolean isForced) {
        boolean relayout=layoutOutOfDate||isForced;
        if(relayout){
            internalBoxes.clear();//flushing before updating in relayout process
            transformation=new AffineTransform();
            initContentArea(null, null);
            applyMargins(contentArea);
        }
        boolean isChildOutOfDate=false;
		for(Positioner p:childElements){
            if(p.isHidden()||p.isInactive())
                continue;
            // Read before the child's relayout, which may clear its out-of-date flag.
            isChildOutOfDate=isChildOutOfDate||p.isLayoutOutOfDate();
			p.relayout(relayout);
            if(relayout)
                addInternalBox(p.getBBox());
		}
		if(relayout){
			if(isEmpty){
				for(Positioner child:childElements){
	                if(child.isHidden()||child.isInactive())
	                    continue;
					if(!child.isEmpty()){
						isEmpty=false;
						break;
					}
				}
			}
			adjustLayout();
        }else{
            // A row whose own layout is current still resizes when a child was out of date.
            if(isChildOutOfDate&&"row".equals(getLayout())){
                adjustContentArea();
            }
        }
        layoutOutOfDate=false;
	}
    /**
     * Shifts visible children by the para alignment of this template, or of each child's own
     * template when this one has none. Vertical alignment applies to "tb" and "lr-tb" only,
     * horizontal also to "row". Middle or center moves by half the spare space: area 100 and
     * children 60 give 20.
     */
    protected void applyAlignment(){
        Tag globalParaTag=template.getChild("para","",false);
        for(int ind=0;ind<childElements.size();ind++){
            Positioner child=childElements.get(ind);
            if(child.isHidden()||child.isInactive())continue;
            Tag paraTag=globalParaTag!=null?globalParaTag:child.getTemplate();
            if(paraTag==null)continue;
            Map<String, String> attributes=paraTag.getAttributes();
            String vAlign,hAlign;
            String layout=getLayout();
            boolean horRelativeLayout=("lr-tb".equals(layout)||"tb".equals(layout)||"row".equals(layout));
            boolean verRelativeLayout=("tb".equals(layout)||"lr-tb".equals(layout));
            if(contentArea.getHeight()!=null&&child.contentArea.getHeight()!=null&&verRelativeLayout){
                vAlign=attributes.get("vAlign");
                // An alignment missing from the subform's para falls back to the child template's
                // attribute.
                if(vAlign==null&&paraTag!=child.getTemplate()){
                    vAlign=child.getTemplate().getAttributes().get("vAlign");
                }
                if("middle".equals(vAlign)){
                    initInternalBBox();
                    child.applyTranslation(0, -(contentArea.getHeight()-internalBBox.getHeight())/2f);
                }else if("bottom".equals(vAlign)){
                    initInternalBBox();                   
                    child.applyTranslation(0, -(contentArea.getHeight()-internalBBox.getHeight()));
                }
            }
            if(contentArea.getWidth()!=null&&child.contentArea.getWidth()!=null&&horRelativeLayout){
                hAlign=attributes.get("hAlign");
                if(hAlign==null&&paraTag!=child.getTemplate()){
                    hAlign=child.getTemplate().getAttributes().get("hAlign");
                }
                if("center".equals(hAlign)){
                    initInternalBBox();
                    child.applyTranslation((contentArea.getWidth()-internalBBox.getWidth())/2f, 0);
                }else if("right".equals(hAlign)){
                    // In "tb", each right-aligned child moves so that its own right edge meets the
                    // content area's right edge.
                    if("tb".equals(getLayout()))
                        child.applyTranslation(contentArea.getWidth()-child.getBBox().getWidth(), 0);
                    else if("lr-tb".equals(getLayout())){
                        // In "lr-tb", the children from this one onward that fit on its line are
                        // moved together. With width 200, start 0 and widths 50 and 60, the total
                        // is 110 and all move by 90; 0.001 absorbs rounding.
                        float totalWidth=0;
                        XFARectangle childBBox=child.getBBox();
                        XFARectangle bBox=getBBox();
                        List<Positioner> toTranslate=new ArrayList<Positioner>();
                        float childRelativeX=childBBox.getLlx()-bBox.getLlx();
                        for(int i=ind;i<childElements.size();i++){
                            Positioner nextChild=childElements.get(i);
                            if(nextChild.contentArea==null||nextChild.isHidden()||nextChild.isInactive())
                                continue;
                            XFARectangle nextChildBBox=nextChild.getBBox();
                            if(childRelativeX+totalWidth+nextChildBBox.getWidth()>bBox.getWidth()+0.001)
                                break;
                            totalWidth+=nextChildBBox.getWidth();
                            toTranslate.add(nextChild);
                        }
                        float translateX=bBox.getWidth()-childRelativeX-totalWidth;
                        if(toTranslate.size()>0){
                            for(Positioner nextChild:toTranslate){
                                nextChild.applyTranslation(translateX, 0);
                            }
                        }else {
                            initInternalBBox();
                            child.applyTranslation(contentArea.getWidth()-internalBBox.getWidth(),0);
                        }
                    }else{
                        initInternalBBox();
                        child.applyTranslation(contentArea.getWidth()-internalBBox.getWidth(),0);
                    }
                }
            }
        }
    }
    public BreakConditions getFirstBreakAfter(){
        return breakAfter!=null&&breakAfter.size()>0?breakAfter.getFirst():null;
    }
    public BreakConditions getBreakOverflow() {
        return breakOverflow;
    }
    public void setBreakOverflow(BreakConditions breakOverflow) {
        this.breakOverflow = breakOverflow;
    }
    /**
     * Rightmost edge among this content area's width and every internal box with a width; the
     * content area's left edge when none has a width.
     */
    private Float getLargestUrx(){
        Float largestUrx=null;
        Float width=contentArea.getWidth();
        if(width!=null){
            largestUrx=contentArea.getLlx()+width;
        }
        for(XFARectangle box:internalBoxes){
            Float boxWidth=box.getWidth();
            float urx;
            if (boxWidth!=null) {
                urx = box.getLlx()+boxWidth;
                if (largestUrx==null)
                    largestUrx=urx;
                else
                    if (urx>largestUrx)
                        largestUrx=urx;
            }
        }
        if(largestUrx==null)
            largestUrx=contentArea.getLlx();
        return largestUrx;
    }
    /**
     * Lowest bottom edge among this content area's height and every internal box with a height;
     * the content area's top when none has a height.
     */
    private Float getLowestLly(){
        Float lowestLly=null;
        Float height=contentArea.getHeight();
        if(height!=null){
            lowestLly=contentArea.getUry()-height;
        }
        for(XFARectangle box:internalBoxes){
            Float boxHeight=box.getHeight();
            float lly;
            if (boxHeight!=null) {
                lly=box.getUry()-boxHeight;
                if (lowestLly==null)
                    lowestLly=lly;
                else
                    if (lly<lowestLly)
                        lowestLly=lly;
            }
        }
        if(lowestLly==null)
            lowestLly=contentArea.getUry();
        return lowestLly;
    }
    /**
     * Boxes without a height are ignored. 0 when there are no internal boxes.
     */
    private float getMaxBoxHeight(){
        float maxHeight=0f;
        if(internalBoxes!=null)
            for(XFARectangle box:internalBoxes){
                if(box.getHeight()!=null&&box.getHeight()>maxHeight)
                    maxHeight=box.getHeight();
            }
        return maxHeight;
    }
    /**
     * Tests only the first queued break-before. When it does not fire it is moved into
     * breakConditions and dropped from the queue, so each call advances the queue.
     */
    public boolean checkBreakBeforeCondition(PageArea pageArea){
        if(breakBefore==null||breakBefore.isEmpty())
            return false;
        if(checkBreakBeforeCondition(breakBefore.getFirst(),pageArea))
            return true;
        else{
            setBreakConditions(breakBefore.getFirst());
            breakBefore.removeFirst();
            return false;
        }
    }
	/**
	 * A condition applies only when its script evaluates true. startNew breaks without a target,
	 * or when the page set holds the target node. Without a page area nothing breaks. A "#id"
	 * target breaks when the current page or content area has another or no id, and a name target
	 * when it names a different template. Missing content areas break; a type without a target
	 * breaks.
	 */
	public boolean checkBreakBeforeCondition(BreakConditions breakCondition,PageArea pageArea){
        if(breakCondition!=null&&breakCondition.evaluate()){
            if(breakCondition.getStartNew()){
                if(breakCondition.getTarget()==null)
                    return true;//breaks always
                return flattenerContext.getPageSet().searchNode(breakCondition.getTarget(), false)!=null;//has node with such id
            }
            if(pageArea==null)
                return false;
            String type=breakCondition.getType();
            String target=breakCondition.getTarget();
            if(type!=null&&target!=null){
                if(type.equalsIgnoreCase("pageArea")){
                    if(target.startsWith("#")){
                        String id=pageArea.getTemplateId();
                        return(id==null||!target.equalsIgnoreCase("#"+id));
                    }else{
                        JsTree targetPageArea=flattenerContext.getPageSet().searchNodeDown(target);
                        return (targetPageArea instanceof PageArea&&((PageArea)targetPageArea).getTemplate()!=pageArea.getTemplate());
                    }
                }else if(type.equalsIgnoreCase("contentArea")){
                    ContentArea contentArea=pageArea.getCurrentContentArea();
                    if(contentArea==null)
                        return true;
                    if(target.startsWith("#")){
                        String id=contentArea.getId();
                        return(id==null||!target.equalsIgnoreCase("#"+id));
                    }else{
                        JsTree targetContentArea=flattenerContext.getPageSet().searchNodeDown(target);
                        return (targetContentArea instanceof ContentArea&&((ContentArea)targetContentArea).getTemplate()!=contentArea.getTemplate());
                    }
                }
            }else if(type!=null){
                return true;
            }
        }
        return false;
    }
    /**
     * Among visible, active children after the given one, returns the one with the highest top,
     * keeping the earlier one on ties; returns the given one when none is higher.
     */
    private Positioner findHighestNeighbour(Positioner breakedPositioner){
        Positioner nextChild;
        float highestUry=breakedPositioner.getBBox().getUry(),childUry;
        for(int childIndex=childElements.indexOf(breakedPositioner)+1;childIndex<childElements.size();childIndex++){
            nextChild=childElements.get(childIndex);
            if(nextChild.isHidden()||nextChild.isInactive())continue;
            childUry=nextChild.getBBox().getUry();
            if(XFAUtil.lt(highestUry,childUry)){
                breakedPositioner=nextChild;
                highestUry=childUry;
            }
        }
        return breakedPositioner;
    }
    
    /**
     * Keep conditions decide when present: only intact "none" is breakable. Otherwise "position"
     * and "row" split only at the root, and "tb" or "lr-tb" below the second level split unless
     * the parent uses "position".
     */
    public boolean isBreakable(){
        String layout=getLayout();
        if(keepConditions==null){
            if("position".equals(layout)||"row".equals(layout))
                return parent==null;
            if(("tb".equals(layout)||"lr-tb".equals(layout))&&parent!=null&&parent.getParent()!=null){
                layout=parent.getLayout();
                return !"position".equals(layout);
            }
            return true;
        }else{
            return keepConditions.getIntact().equals("none");                   
        }
    }
    /**
     * Fills in overflow handling for where drawing resumes without replacing an explicit
     * break-before.
     */
    private void updateOverflowedBreakCondition(Positioner overflowPositioner){
        if(overflowPositioner.getBreakConditions()==null){//not explicit defined break before
            overflowPositioner.setBreakConditions(getBreakOverflow());
        }else{
            if(getBreakOverflow()!=null&&overflowPositioner.getBreakConditions().getTarget()==null){
                overflowPositioner.getBreakConditions().setTarget(getBreakOverflow().getTarget());
            }
        }
    }
    /**
     * Computed at most once; later calls reuse the first result.
     */
    private void initInternalBBox(){
        if(this.internalBBox==null){
            this.internalBBox=XFARectangle.getCommonRectangle(internalBoxes);
        }
    }

    @Override
    public boolean supportLegacyPlusPrint() {
        return true;
    }
	
}

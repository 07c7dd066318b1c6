package com.itextpdf.tool.xml.xtra.xfa.resolver;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontProvider;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.CustomContext;
import com.itextpdf.tool.xml.css.CssUtils;
import com.itextpdf.tool.xml.xtra.xfa.XFAConstants;
import com.itextpdf.tool.xml.xtra.xfa.XFAFlattener;
import com.itextpdf.tool.xml.xtra.xfa.config.AppConfig;
import com.itextpdf.tool.xml.xtra.xfa.config.HostConfig;
import com.itextpdf.tool.xml.xtra.xfa.element.PageSet;
import com.itextpdf.tool.xml.xtra.xfa.element.TextDrawer;
import com.itextpdf.tool.xml.xtra.xfa.font.XFAFont;
import com.itextpdf.tool.xml.xtra.xfa.js.JsContainer;
import com.itextpdf.tool.xml.xtra.xfa.js.JsNode;
import com.itextpdf.tool.xml.xtra.xfa.js.JsScript;
import com.itextpdf.tool.xml.xtra.xfa.js.JsTree;
import com.itextpdf.tool.xml.xtra.xfa.pipe.FormBuilder;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.SubFormPositioner;
import com.itextpdf.tool.xml.xtra.xfa.tags.FormNode;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * FlattenerContext helps to tie XFA script/draw as well as relevant data together. Put in CustomContext so it's accessible by
 * all types of handlers/pipes.
 *
 */
public class FlattenerContext implements CustomContext {
	private static final int JS_EVENTS_STACK_SIZE_LIMIT = 100;
	private Stack<JsEventsStackEntry> jsEventsStack = new Stack<>();

	private final FormatResolver formatResolver;

	private FontProvider fontProvider;
	/**
	 * This list is populated during drawing text so that once the text is completed the textdrawers can be drawn again to
	 * resolve cross reference of the SOM expressions in text
	 */
	private List<TextDrawer> unresolvedTextDrawers = new ArrayList<>();
	private SubFormPositioner domPositioner;

	private Positioner currentNode;

	private Document document;
	protected Integer currentSheetNumber = null;
	protected Integer currentPageNumber = null;
	protected Integer currentAbsPageNumber = null;
	private Integer lastNumberedPage = null;
	protected Integer pageCount = null;
	protected Integer sheetCount = null;
	private LocaleResolver localeResolver;

	private XFAFlattener.ViewMode viewMode;

	private boolean legacyPlusPrint = false;
	private Map<String, PdfObject> xfaImages = new HashMap<>();
	private FormBuilder formBuilder;
	private List<String> extraEventList;
	private PdfReader reader;
	private Map<String, PdfDictionary> signatureFields = null;

	private PageSet pageSet;

	private boolean validateLayout;

	private AppConfig appConfig;
	private HostConfig hostConfig;
	private ConfigResolver configResolver;
	/**
	 * This default applies until setXfaVersion is called.
	 */
	private float xfaVersion = 3.3f;

	private List<JsScript> scriptVariablesToBeEvaluated = new ArrayList<>();

	private PdfWriter voidPdfWriter = createDummyPdfWriter();

	private String baseProfile;

	/**
	 * Constructs FlattenerContext for given arguments.
	 * 
	 * @param fontProvider
	 *            font provider
	 * @param document
	 *            document
	 * @param xfaImagesArr
	 *            images
	 */
	public FlattenerContext(FontProvider fontProvider, Document document, PdfArray xfaImagesArr) {
		formatResolver = new FormatResolver(this);
		this.fontProvider = fontProvider;
		this.document = document;
		if (xfaImagesArr != null) {
			String imageRef = null;
			// The array is read as name/reference pairs. A string sets the current name, and the
			// next indirect object is stored under that name. A direct non-string object clears
			// the name. The name is not cleared after storing, so a second indirect object in a
			// row replaces the first under the same key. An indirect object with no string before
			// it is stored under a null key.
			for (PdfObject img : xfaImagesArr) {
				if (img.isString()) {
					imageRef = img.toString();
				} else {
					if (img.isIndirect()) {
						try {
							xfaImages.put(imageRef, img);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						imageRef = null;
					}
				}
			}
		}

	}

	/**
	 * Gets format resolver.
	 * 
	 * @return format resolver
	 */
	public FormatResolver getFormatResolver() {
		return formatResolver;
	}

	/**
	 * Returns the page number of the last Numbered page in the drawing
	 * 
	 * @return Page No
	 */
	public Integer getLastNumberedPage() {
		return lastNumberedPage;
	}

	/**
	 * Resets the page number counters.
	 */
	public void resetPageNumbers() {
		// Page and sheet totals are left unchanged here. Only the running counters are cleared, so
		// the next moveToNextPage starts again at 1.
		this.currentPageNumber = null;
		this.lastNumberedPage = null;
		this.currentSheetNumber = null;
	    this.currentAbsPageNumber = null;
	}

	/**
	 * @return current page number
	 */
	public Integer getCurrentPageNumber() {
		return this.currentPageNumber;
	}
	
	/**
	 * @param currentPageNumber new current page number
	 */
	public void setCurrentPageNumber(Integer currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}
	
	/**
     * @return current absolute page number
     */
	public Integer getCurrentAbsPageNumber() {
	    return this.currentAbsPageNumber;
	}
	
	/**
	 * @param currentAbsPageNumber next absolute page number
	 */
	public void setCurrentAbsPageNumber(Integer currentAbsPageNumber) {
	    this.currentAbsPageNumber = currentAbsPageNumber;
	}
	
	/**
	 * @return current sheet number
	 */
	public Integer getCurrentSheetNumber() {
	    return this.currentSheetNumber;
	}
	
	/**
	 * @param sheetNumber next sheet number to set
	 */
	public void setCurrentSheetNumber(Integer sheetNumber) {
	    this.currentSheetNumber = sheetNumber;
	}

	/**
	 * Moves pointers to next page/sheet
	 * 
	 * @param numbered is page numbered
	 */
	public void moveToNextPage(boolean numbered) {
		// This records the page being left, and only if it was numbered. Unnumbered pages use 0,
		// so they do not break the sequence: numbered, unnumbered, numbered gives 1, 0, 2. On the
		// first call every counter is null, so the result is page 1 (or 0), sheet 1, absolute page
		// 1.
		if (currentPageNumber != null && currentPageNumber != 0) {
			lastNumberedPage = currentPageNumber;
		}
		if (numbered) {
			if (lastNumberedPage == null) {
				currentPageNumber = 1;
			} else {
				currentPageNumber = lastNumberedPage + 1;
			}
		} else {
			currentPageNumber = 0;
		}
		// Sheet and absolute page numbers advance on every call, whether or not the page is
		// numbered.
		if (currentSheetNumber == null) {
			currentSheetNumber = 1;
		} else {
			currentSheetNumber++;
		}
		if (currentAbsPageNumber == null) {
		    currentAbsPageNumber = 1;
		} else {
		    currentAbsPageNumber ++;
		}
	}

	/**
	 * Gets total page count.
	 * 
	 * @return total page count
	 */
	public Integer getPageCount() {
		return pageCount;
	}

	/**
	 * Sets total page count.
	 * 
	 * @param pageCount total page count
	 */
	public void setPageCount(Integer pageCount) {
		this.pageCount = pageCount;
	}
	

	/**
	 * Gets total sheet count.
	 * 
	 * @return total sheet count
	 */
	public Integer getSheetCount() {
		return sheetCount;
	}

	/**
	 * Sets total sheet count.
	 * 
	 * @param sheetCount total sheet count
	 */
	public void setSheetCount(Integer sheetCount) {
		this.sheetCount = sheetCount;
	}


	/**
	 * Gets dom positioner.
	 * 
	 * @return dom positioner
	 */
	public SubFormPositioner getDomPositioner() {
		return domPositioner;
	}

	/**
	 * Sets dom positioner.
	 * 
	 * @param domPositioner dom positioner
	 */
	public void setDomPositioner(SubFormPositioner domPositioner) {
		this.domPositioner = domPositioner;
	}

	/**
	 * Gets locale resolver.
	 * 
	 * @return locale resolver
	 */
	public LocaleResolver getLocaleResolver() {
		return localeResolver;
	}

	/**
	 * Sets locale resolver.
	 * 
	 * @param localeResolver locale resolver
	 */
	public void setLocaleResolver(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}

	/**
	 * Gets config resolver.
	 * 
	 * @return config resolver
	 */
	public ConfigResolver getConfigResolver() {
		return configResolver;
	}

	/**
	 * Sets config resolver.
	 * 
	 * @param configResolver config resolver
	 */
	public void setConfigResolver(ConfigResolver configResolver) {
		this.configResolver = configResolver;
	}

	/**
	 * Gets view mode.
	 * 
	 * @return view mode
	 */
	public XFAFlattener.ViewMode getViewMode() {
		return this.viewMode;
	}

	/**
	 * Sets view mode.
	 * 
	 * @param viewMode view mode
	 */
	public void setViewMode(XFAFlattener.ViewMode viewMode) {
		this.viewMode = viewMode;
	}

	/**
	 * Gets app config.
	 * 
	 * @return app config
	 */
	public AppConfig getAppConfig() {
		return appConfig;
	}

	/**
	 * Sets app config
	 * 
	 * @param appConfig app config
	 */
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	/**
	 * Gets host config.
	 * 
	 * @return host
	 */
	public HostConfig getHostConfig() {
		return hostConfig;
	}

	/**
	 * Sets host config.
	 * 
	 * @param hostConfig host config
	 */
	public void setHostConfig(HostConfig hostConfig) {
		this.hostConfig = hostConfig;
	}

	/**
	 * Gets document.
	 * 
	 * @return document
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Sets document.
	 * 
	 * @param document document
	 */
	public void setDocument(Document document) {
		this.document = document;
	}
	
	/**
	 * Gets current node.
	 * 
	 * @return current node
	 */
	public Positioner getCurrentNode () {
	    return currentNode;
	}
	
	/**
	 * Sets current node
	 * 
	 * @param currentNode current node
	 */
	public void setCurrentNode (Positioner currentNode) {
	    this.currentNode = currentNode;
	}
	/**
	 * Gets form builder.
	 * 
	 * @return form builder
	 */
	public FormBuilder getFormBuilder() {
		return formBuilder;
	}

	/**
	 * Sets form builder.
	 * 
	 * @param formBuilder form builder
	 */
	public void setFormBuilder(FormBuilder formBuilder) {
		this.formBuilder = formBuilder;
	}

	/**
	 * Gets list of extra events.
	 * 
	 * @return list of extra events
	 */
	public List<String> getExtraEventList() {
		return extraEventList;
	}

	/**
	 * Sets list of extra events.
	 * 
	 * @param extraEventList
	 *            list of events
	 */
	public void setExtraEventList(List<String> extraEventList) {
		this.extraEventList = extraEventList;
	}

	/**
	 * Gets pdf reader.
	 * 
	 * @return pdf reader
	 */
	public PdfReader getReader() {
		return reader;
	}

	/**
	 * Sets pdf reader.
	 * 
	 * @param reader pdf reader
	 */
	public void setReader(PdfReader reader) {
		this.reader = reader;
	}

	/**
	 * Gets pageset.
	 * 
	 * @return pageset
	 */
	public PageSet getPageSet() {
		return pageSet;
	}

	/**
	 * Sets pageset.
	 * 
	 * @param pageSet pageset
	 */
	public void setPageSet(PageSet pageSet) {
		this.pageSet = pageSet;
	}

	/**
	 * Whether the layout should be validated.
	 * 
	 * @return true if layout is to be validated, otherwise false
	 */
	public boolean isValidateLayout() {
		return validateLayout;
	}

	/**
	 * Sets validate layout.
	 * 
	 * @param validateLayout whether if validate layout
	 */
	public void setValidateLayout(boolean validateLayout) {
		this.validateLayout = validateLayout;
	}

	/**
	 * Gets font provider.
	 * 
	 * @return font provider
	 */
	public FontProvider getFontProvider() {
		return fontProvider;
	}
	
	/**
	 * Gets the dummy PdfWriter.
	 * 
	 * @return dummyPdfWriter
	 */
	public PdfWriter getVoidPdfWriter() {
	 	return voidPdfWriter;
	}

	/**
	 * Resolves positioner for somExpression.
	 * 
	 * @param somExpression
	 *            SOM expression - just reference to partial PositionedContainer base
	 * @return Positioner for corresponding somExpression
	 */
	public Positioner resolvePositioner(String somExpression) {
		JsTree node = null;
		// A lookup relative to the current node is tried first. If there is no current node or
		// nothing is found there, the search starts from the DOM root, so domPositioner must be
		// set by then. A match that is not a Positioner yields null.
		if (currentNode != null) {
			node = currentNode.resolveNode(somExpression);
		}
		if (node == null) {
			node = domPositioner.searchNodeDown(somExpression);
		}
		if (node instanceof Positioner) {
			return (Positioner) node;
		} else {
			return null;
		}
	}

	/**
	 * Creates the font described by the font node of the given node.
	 * 
	 * @param node node whose font is looked up
	 * @param encoding font encoding
	 * @return font
	 */
	public Font getFont(FormNode node, String encoding) {
		return createFont(getFontNode(node), encoding);
	}

	public FormNode getFontNode(FormNode node) {
		// This looks for the node's own font, then the parent's. Nothing higher up the tree is
		// searched.
		FormNode font = node.retrieveChild("font");
		//font is in bound to parent node
		if (font == null) {
			FormNode parent = node.retrieveParent();
			if (parent != null) {
				font = parent.retrieveChild("font");
			}
		}
		// it's possible that font has "use" attribute so we retrieve
		if (font != null) {
			String use = font.retrieveAttribute("use");
			if(use != null){
				// The "use" reference is resolved from the DOM root. If it cannot be found, the
				// local font node is kept.
				JsNode resolvedHrefFont = (JsNode) domPositioner.searchNodeDown(use);
				if(resolvedHrefFont != null){
					font = resolvedHrefFont;
				}
			}
		}
		return font;
	}

	public void setBaseProfile(String baseProfile) {
		this.baseProfile = baseProfile;
	}
	
	public String getBaseProfile() {
		return baseProfile;
	}

	private Font createFont(FormNode fontNode, String encoding) {
		Font font = null;
		if (fontNode != null) {
			String typeface = fontNode.retrieveAttribute("typeface");
			String sizeValue = fontNode.retrieveAttribute("size");
			String weightValue = fontNode.retrieveAttribute("weight");
			String postureValue = fontNode.retrieveAttribute("posture");
			
			// The defaults are Courier and "10", and "10" with no unit is parsed as 10 pt.
			if (typeface == null) {
				typeface = XFAConstants.DEFAULT_FONTFAMILY;
			}
			if (sizeValue == null) {
				sizeValue = "10";
			}
			// The style stays -1 unless weight is bold or posture is italic. Both comparisons
			// ignore case.
			int style = -1;
			if ("bold".equalsIgnoreCase(weightValue) && "italic".equalsIgnoreCase(postureValue)) {
				style = Font.BOLDITALIC;
			} else if ("italic".equalsIgnoreCase(postureValue)) {
				style = Font.ITALIC;
			} else if ("bold".equalsIgnoreCase(weightValue)) {
				style = Font.BOLD;
			}

			BaseColor color = BaseColor.BLACK;
			FormNode fillNode = fontNode.retrieveChild("fill");
			if (fillNode != null) {
				FormNode colorNode = fillNode.retrieveChild("color");
				if (colorNode != null) {
					String colorValue = colorNode.retrieveAttribute("value");
					if (colorValue != null) {
						color = XFAUtil.parseXfaColor(colorValue);
					}
				}

			}
			// Any encoding other than Identity-H falls back to CP1252. The encoding must not be
			// null.
			if (encoding.equals(BaseFont.IDENTITY_H)) {
				font = fontProvider.getFont(typeface, BaseFont.IDENTITY_H, false,
						CssUtils.getInstance().parsePxInCmMmPcToPt(sizeValue, "pt"), style, color);
			} else {
				font = fontProvider.getFont(typeface, BaseFont.CP1252, false,
						CssUtils.getInstance().parsePxInCmMmPcToPt(sizeValue, "pt"), style, color);

			}
		}
		// This is reached when there is no font node or the provider returned no font. In both
		// cases a 10 pt default-family XFAFont is used.
		if (font == null) {
			font = new XFAFont(XFAConstants.DEFAULT_FONTFAMILY, 10f, fontProvider);
		}
		return font;
	}

	public void addUnresolvedTextDrawer(TextDrawer textDrawer) {
		this.unresolvedTextDrawers.add(textDrawer);
	}

	public void drawUnresolvedTextDrawers() throws DocumentException {
		// This is a second drawing pass that runs after all text is laid out, so SOM references to
		// text drawn later can be resolved. The list is never cleared, so calling it again redraws
		// every drawer.
		for (TextDrawer unresolvedTextDrawer : unresolvedTextDrawers) {
			unresolvedTextDrawer.resolveEmbeddedElementsAndDraw(true);
		}
	}

	public PdfObject getImage(String imgRef) {
		return xfaImages.get(imgRef);
	}

	public boolean isLegacyPlusPrint() {
		return legacyPlusPrint;
	}

	public void setLegacyPlusPrint(boolean legacyPlusPrint) {
		this.legacyPlusPrint = legacyPlusPrint;
	}
	
	public float getXfaVersion()
	{
		return this.xfaVersion;
	}
	
	public void setXfaVersion(float version)
	{
		this.xfaVersion = version;
	}
	
	/**
	 * Gets signature fields.
	 * 
	 * @return signature fields
	 */
	public Map<String, PdfDictionary> getSignatureFields() {
		// The map is built lazily and cached. It stays null while no reader is set, so a later
		// call made after setReader still builds it. Once built, it is never rebuilt. Only the
		// first widget of each signature field is kept.
		if (signatureFields == null && reader != null) {
			signatureFields = new HashMap<>();
			AcroFields acroFields = reader.getAcroFields();
			if (acroFields.getFields() != null) {
				ArrayList<String> signatureNames = acroFields.getSignatureNames();
				for (String signatureName : signatureNames) {
					AcroFields.Item item = acroFields.getFields().get(signatureName);
					if (item != null) {
						signatureFields.put(signatureName, item.getWidget(0));
					}
				}
			}
		}
		return signatureFields;
	}
	
	/**
	 * Adds script to be evaluated to a list of scripts.
	 * @param script to be evaluated
	 */
	public void addScriptVariableToBeEvaluated(JsScript script) {
		// After page drawing is finished, there is no meaning to save javascript variables. 
		// For example, such variables appeared within overflow leaders.
		if (scriptVariablesToBeEvaluated != null) {
			// The queue is null once evaluateScriptVariables has run, so a late script is
			// evaluated at once.
			scriptVariablesToBeEvaluated.add(script);
		} else {
			script.evaluate();
		}
	}
	
	/**
	 * Evaluates previously added scripts.
	 */
	public void evaluateScriptVariables() {
		for (JsScript script: scriptVariablesToBeEvaluated) {
			script.evaluate();
		}
		// After this runs, addScriptVariableToBeEvaluated evaluates new scripts immediately
		// instead of queueing them. This method runs at most once, because the list is null
		// afterwards.
		scriptVariablesToBeEvaluated = null;
	}
	
	public void pushJsEventCallStack(JsContainer eventOwner, String activity, String script) {
		JsEventsStackEntry item = new JsEventsStackEntry(eventOwner, activity, script);
		// Recursion is reported only when the stack is deeper than 100 entries and an equal entry
		// (same owner, activity and script) is already on it. Deep chains of different events are
		// allowed, and contains() compares entries with equals(), so the check costs one scan per
		// push once past the limit.
		boolean stackOverflow = jsEventsStack.size() > JS_EVENTS_STACK_SIZE_LIMIT && jsEventsStack.contains(item);
		// The entry is pushed before the exception is thrown, so a caller that pops once for every
		// push keeps the stack balanced even on failure.
		jsEventsStack.push(item);
		if (stackOverflow) {
			throw new IllegalStateException("JS recursive event calls stack overflow.");
		}
	}
	
	public void popJsEventCallStack() {
		jsEventsStack.pop();
	}
	
	private static PdfWriter createDummyPdfWriter() {
		// Output goes to an in-memory buffer that is never read. The document is opened and a page
		// started so the writer accepts content. This runs from a field initializer, so the
		// checked DocumentException is rethrown unchecked.
		Document document = new Document();
		try {
			PdfWriter writer = PdfWriter.getInstance(document, new ByteArrayOutputStream());
			document.open();
			document.newPage();
			return writer;
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
	}

	private static class JsEventsStackEntry {
		private final JsContainer eventOwner;
		private final String activity;
		private final String script;

		JsEventsStackEntry(JsContainer eventOwner, String activity, String script) {
			this.eventOwner = eventOwner;
			this.activity = activity;
			this.script = script;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			JsEventsStackEntry that = (JsEventsStackEntry) o;

			// All three fields are compared by value, and two nulls count as equal. This is what
			// lets contains() in pushJsEventCallStack find a repeated event.
			return (eventOwner == null ? that.eventOwner == null : eventOwner.equals(that.eventOwner))
					&& (activity == null ? that.activity == null : activity.equals(that.activity))
					&& (script == null ? that.script == null : script.equals(that.script));
		}

		@Override
		public int hashCode() {
			// This uses the same combination as Arrays.hashCode over the three fields, so equal
			// entries always hash alike.
			Object[] objs = {eventOwner, activity, script};
			int result = 1;
			for (Object element : objs)
				result = 31 * result + (element == null ? 0 : element.hashCode());
			return result;
		}
    }



}

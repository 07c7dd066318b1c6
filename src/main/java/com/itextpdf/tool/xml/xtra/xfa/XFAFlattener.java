/*
 * Flattens an XFA form into a static PDF. It reads the XFA packets from a source PDF's AcroForm,
 * either as an array of name/stream pairs or as one XDP stream, or it reads a standalone XDP.
 * Locale, template, form state, datasets and config are parsed through XML pipelines into a
 * scriptable form DOM, which is laid out page by page into a new PdfWriter. The public entry
 * points call initialize to create the Document and writer, then initFlattener to reset the
 * per-run state held in a FlattenerContext that pipelines and positioners share, then the layout
 * path placeFormDom, positionElements and flushPageAreas. Page-area content is drawn last, onto
 * templates placed under each page, once page counts are final. A flatten call on an instance that
 * has already completed one throws.
 */
package com.itextpdf.tool.xml.xtra.xfa;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.awt.geom.Point;
import com.itextpdf.awt.geom.Point2D;
import com.itextpdf.commons.actions.EventManager;
import com.itextpdf.commons.actions.confirmations.ConfirmEvent;
import com.itextpdf.commons.actions.producer.ProducerBuilder;
import com.itextpdf.commons.actions.sequence.SequenceId;
import com.itextpdf.licensing.base.LicenseKey;
import com.itextpdf.licensing.base.info.LicenceTypeInfo;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PRAcroForm;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.PdfAWriter;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.NoCustomContextException;
import com.itextpdf.tool.xml.actions.PdfXfaProductEvent;
import com.itextpdf.tool.xml.css.apply.XFAChunkCssApplier;
import com.itextpdf.tool.xml.css.apply.XFACssAppliersImpl;
import com.itextpdf.tool.xml.exceptions.RuntimeWorkerException;
import com.itextpdf.tool.xml.html.CssAppliers;
import com.itextpdf.tool.xml.html.CssAppliersAware;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.ctx.ObjectContext;
import com.itextpdf.tool.xml.xtra.xfa.checksum.XFAChecksumCalculator;
import com.itextpdf.tool.xml.xtra.xfa.checksum.XFANormalizer;
import com.itextpdf.tool.xml.xtra.xfa.config.AppConfig;
import com.itextpdf.tool.xml.xtra.xfa.config.HostConfig;
import com.itextpdf.tool.xml.xtra.xfa.element.BreakConditions;
import com.itextpdf.tool.xml.xtra.xfa.element.ContentArea;
import com.itextpdf.tool.xml.xtra.xfa.element.PageArea;
import com.itextpdf.tool.xml.xtra.xfa.element.PageSet;
import com.itextpdf.tool.xml.xtra.xfa.element.PositionResult;
import com.itextpdf.tool.xml.xtra.xfa.element.TrailerLeaderElement;
import com.itextpdf.tool.xml.xtra.xfa.exceptions.IncorrectXFAStructureException;
import com.itextpdf.tool.xml.xtra.xfa.exceptions.XFAFlattenerUnexpectedUsageException;
import com.itextpdf.tool.xml.xtra.xfa.font.NoAcroFormFound;
import com.itextpdf.tool.xml.xtra.xfa.font.XFAFontProvider;
import com.itextpdf.tool.xml.xtra.xfa.font.XFAFontSettings;
import com.itextpdf.tool.xml.xtra.xfa.js.JsDataGroup;
import com.itextpdf.tool.xml.xtra.xfa.js.JsDataModel;
import com.itextpdf.tool.xml.xtra.xfa.js.JsForm;
import com.itextpdf.tool.xml.xtra.xfa.js.JsInstanceManager;
import com.itextpdf.tool.xml.xtra.xfa.js.JsTemplate;
import com.itextpdf.tool.xml.xtra.xfa.js.JsXfa;
import com.itextpdf.tool.xml.xtra.xfa.pipe.ConfigPipeline;
import com.itextpdf.tool.xml.xtra.xfa.pipe.DataPipeline;
import com.itextpdf.tool.xml.xtra.xfa.pipe.FormBuilder;
import com.itextpdf.tool.xml.xtra.xfa.pipe.FormBuilderPipeline;
import com.itextpdf.tool.xml.xtra.xfa.pipe.LocalePipeline;
import com.itextpdf.tool.xml.xtra.xfa.pipe.PdfPipeline;
import com.itextpdf.tool.xml.xtra.xfa.pipe.TemplateBuilderPipeline;
import com.itextpdf.tool.xml.xtra.xfa.pipe.XFAFlattenerData;
import com.itextpdf.tool.xml.xtra.xfa.pipe.XdpPipeline;
import com.itextpdf.tool.xml.xtra.xfa.positioner.FieldPositioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.Positioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.SubFormPositioner;
import com.itextpdf.tool.xml.xtra.xfa.positioner.TableLayoutManager;
import com.itextpdf.tool.xml.xtra.xfa.resolver.ConfigResolver;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.resolver.HrefResolver;
import com.itextpdf.tool.xml.xtra.xfa.resolver.IHrefResolver;
import com.itextpdf.tool.xml.xtra.xfa.resolver.LocaleResolver;
import com.itextpdf.tool.xml.xtra.xfa.tags.DataTag;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAPageAnnotationsCopier;
import com.itextpdf.tool.xml.xtra.xfa.util.XFARectangle;
import com.itextpdf.tool.xml.xtra.xfa.util.XFAUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-run state lives in unsynchronized instance fields (writer, document, reader, parsed DOMs,
 * page set), and the public flatten methods refuse a second run on the same instance.
 */
public class XFAFlattener implements CssAppliersAware {

    /**
     * Handed to the flattener context just before layout; the viewMode field starts as ALL.
     */
    public enum ViewMode {
        ALL, PRINT, SCREEN
    }

    /**
     * Reads one named XFA packet stream into the shared packet map. The read is done while holding
     * the lock on the reader, because every runner shares one PdfReader. The latch is decremented
     * in finally, so a waiting caller is released even when reading fails.
     */
    private final class ExtractStreamRunner implements Runnable {

        /**
         * Position of the packet's stream in the XFA array, one past its name entry.
         */
        private final int index;
        private final PdfReader reader;
        private final PdfArray xfaArray;
        private final SettableLatch latch;
        private final String key;
        private final Map<String, ByteArrayInputStream> packets;

        private ExtractStreamRunner(String key, int index, PdfReader reader, PdfArray xfaArray, SettableLatch latch, Map<String, ByteArrayInputStream> packets) {
            this.key = key;
            this.index = index;
            this.reader = reader;
            this.xfaArray = xfaArray;
            this.latch = latch;
            this.packets = packets;
        }

        @Override
        public void run() {
            PdfObject pdfObject = xfaArray.getPdfObject(index);
            try {
                synchronized (reader) {
                    packets.put(key, getStreamContents(reader, pdfObject));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                latch.decrement();
            }
        }
    }

    private int counter = 0;
    private static final int productMajor = 2;
    private static final int productMinor = 0;
    private static final int checkEveryN = 20;
    private static final String productName = "pdfXfa";

    /**
     * Packet names extracted from an array-form XFA entry; any other name in the array is skipped.
     */
    private static final Set<String> packetNames = new HashSet<String>(Arrays.asList("preamble", "config", "template", "connectionSets", "localeSet", "xmpmeta", "postamble", "datasets", "form"));

    /**
     * Created with defaults by initialize or the public flatten when the caller set none.
     */
    private XFAFlattenerProperties flattenerProperties;

    private XFAFontSettings fontSettings;

    private XFAFontProvider fontProvider;

    /**
     * Form-state DOM parsed from the form packet; placeFormDom restores it onto the laid-out form
     * only when applyFormState is true.
     */
    private XFATemplateTag formDom;

    /**
     * flatten(DataPipeline) throws IncorrectXFAStructureException when this is still null at
     * layout time.
     */
    private XFATemplateTag templateDom;

    private CssAppliers cssAppliers;
    private LocaleResolver localeResolver;
    private Locale defaultLocale = Locale.US;
    /**
     * Used only on the XDP path, where processXDP hands it to the template pipeline.
     */
    private IHrefResolver hrefResolver = new HrefResolver(null);
    Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Root subform positioner of the built form; set in flatten(DataPipeline) and cleared at the
     * end of positionElements.
     */
    private SubFormPositioner formDomPositioner;

    private PdfWriter writer;

    private Document document;

    /**
     * Source PDF, or null for pure XDP input; its page count limits how many source pages are
     * imported as static background.
     */
    private PdfReader reader = null;

    /**
     * Names array of the catalog's XFAImages name tree, handed to the flattener context.
     */
    private PdfArray xfaImagesArr = null;
    private FlattenerContext flattenerContext = null;

    private ViewMode viewMode = ViewMode.ALL;

    private JsXfa jsXfa;
    private PageSet pageSet;

    private List<String> extraEventList;

    private XFAPageAnnotationsCopier pageAnnotationsCopier = null;

    private AppConfig appConfig;

    private HostConfig hostConfig;

    /**
     * initFlattener resets this to false, and the checksum test in flatten(PdfReader,
     * DataPipeline) may set it to true; placeFormDom reads it.
     */
    private boolean applyFormState;

    /**
     * Guards the single-use rule of the public flatten methods.
     */
    private boolean flatteningIsCompleted = false;

    /**
     * Created in initialize and confirmed through a ConfirmEvent only after a flatten call
     * succeeds.
     */
    private PdfXfaProductEvent productEvent;

    @SuppressWarnings("deprecation")
    private void flatten(PdfReader reader, DataPipeline dataPipeline) throws IOException, InterruptedException {
        // let's start with the main document
        try {
            // Throws NoAcroFormFound for a PDF without an AcroForm.
            PRAcroForm acroForm = initFlattener(reader);

            PdfObject xfaPackage = acroForm.getDirectObject(PdfName.XFA);

            PdfDictionary info = writer.getInfo();
            PdfDictionary origInfo = reader.getTrailer().getAsDict(PdfName.INFO);

            // A source Info entry is copied only when the writer has no value for that key, so
            // values set through MetaData in initialize win.
            for (PdfName name : new PdfName[] { PdfName.TITLE, PdfName.AUTHOR, PdfName.SUBJECT, PdfName.KEYWORDS }) {
                if (info.get(name) == null && origInfo != null) {
                    PdfObject obj = origInfo.get(name);
                    if (obj != null) {
                        info.put(name, obj);
                    }
                }
            }

            // A concurrent map, because the extraction runners may write to it from several
            // threads.
            Map<String, ByteArrayInputStream> packets = new ConcurrentHashMap<String, ByteArrayInputStream>();
            String normalizedTemplate = null;
            String normalizedDatasets = null;
            // An array entry alternates names and streams, for example [(template) 12 0 R
            // (datasets) 13 0 R], so the stream for the name at index i sits at i + 1.
            if (xfaPackage instanceof PdfArray) {
                boolean extractXdpStreamsConcurrently = false;
                if (extractXdpStreamsConcurrently) {
                    int i = 0;
                    List<Runnable> list = new ArrayList<Runnable>();
                    SettableLatch latch = new SettableLatch();

                    for (PdfObject o : (PdfArray) xfaPackage) {
                        if (o instanceof PdfString) {
                            String str = o.toString();
                            if (packetNames.contains(str)) {
                                int index = i + 1;
                                list.add(new ExtractStreamRunner(str, index, reader, (PdfArray) xfaPackage, latch, packets));
                            }
                        }
                        i++;
                    }

                    // The latch count equals the number of runners, and each runner decrements it
                    // once in its finally block.
                    latch.set(list.size());
                    ExecutorService exec = Executors.newCachedThreadPool();
                    for (Runnable c : list) {
                        exec.submit(c);
                    }

                    // Waits on the latch before the packets map is read below; the thread pool is
                    // then shut down.
                    latch.await();
                    exec.shutdown();
                } else {
                    int i = 0;
                    PdfArray xfaArray = (PdfArray) xfaPackage;
                    for (PdfObject o : xfaArray) {
                        if (o instanceof PdfString) {
                            String str = o.toString();
                            if (packetNames.contains(str)) {
                                int index = i + 1;
                                PdfObject pdfObject = xfaArray.getPdfObject(index);
                                try {
                                    // A packet whose stream cannot be read is only logged and
                                    // stays out of the map, so its parsing step below is skipped.
                                    packets.put(str, getStreamContents(reader, pdfObject));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        i++;
                    }
                }
                if (localeResolver == null) {
                    if (packets.containsKey("localeSet")) {
                        LocalePipeline locale = new LocalePipeline(null, defaultLocale);
                        XFAWorker worker = new XFAWorker(locale);
                        XMLParser parser = new XMLParser(false, worker);
                        parser.parse(packets.get("localeSet"), true);
                        try {
                            localeResolver = (LocaleResolver) worker.getWorkerContext().get(locale.getContextKey());
                        } catch (NoCustomContextException e) {
                            throw new RuntimeWorkerException(e);
                        }
                        // Each packet is removed from the map as soon as its model has been
                        // extracted.
                        packets.remove("localeSet");
                    }
                }

                if (templateDom == null) {
                    if (packets.containsKey("template")) {
                        TemplateBuilderPipeline template = new TemplateBuilderPipeline(cssAppliers);
                        XFAWorker worker = new XFAWorker(template);
                        XMLParser parser = new XMLParser(false, worker);
                        parser.parse(packets.get("template"), true);
                        try {
                            ObjectContext objectContext =
                                    (ObjectContext) worker.getWorkerContext().get(template.getContextKey());
                            XFAFlattenerData xfd = (XFAFlattenerData) objectContext.get();
                            templateDom = xfd.getTemplateDom();
                        } catch (NoCustomContextException e) {
                            throw new RuntimeWorkerException(e);
                        }
                        // The normalized template XML is kept only for the form-state checksum
                        // computed after all packets are parsed.
                        normalizedTemplate = XFANormalizer.getNormalizedXml(packets.get("template"));
                        packets.remove("template");
                        // The legacy print flag and the XFA version come from the template
                        // pipeline and are stored in the context for later layout steps.
                        flattenerContext.setLegacyPlusPrint(template.isLegacyPlusPrint());
                        flattenerContext.setXfaVersion(template.getXfaVersion());
                    }
                }

                if (formDom == null) {
                    if (packets.containsKey("form")) {
                        FormBuilderPipeline form = new FormBuilderPipeline(cssAppliers);
                        XFAWorker worker = new XFAWorker(form);
                        XMLParser parser = new XMLParser(false, worker);
                        parser.parse(packets.get("form"), true);
                        try {
                            ObjectContext objectContext =
                                    (ObjectContext) worker.getWorkerContext().get(form.getContextKey());
                            XFAFlattenerData xfd = (XFAFlattenerData) objectContext.get();
                            formDom = xfd.getTemplateDom();
                        } catch (NoCustomContextException e) {
                            throw new RuntimeWorkerException(e);
                        }
                        packets.remove("form");
                    }
                }

                // Datasets are parsed only when the caller passed no pipeline. Only then are the
                // normalized datasets kept, so the checksum test below needs datasets that came
                // from this PDF.
                if (dataPipeline == null) {
                    if (packets.containsKey("datasets")) {
                        dataPipeline = new DataPipeline(null, cssAppliers, jsXfa);
                        XFAWorker worker = new XFAWorker(dataPipeline);
                        XMLParser parser = new XMLParser(false, worker);
                        parser.parse(packets.get("datasets"), true);
                        normalizedDatasets = XFANormalizer.getNormalizedXml(packets.get("datasets"));
                        packets.remove("datasets");
                    }
                }

                // Config has no guard: it is parsed whenever present, and its resolver replaces
                // any resolver already in the context.
                if (packets.containsKey("config")) {
                    ConfigPipeline configPipeline = new ConfigPipeline(null);
                    XFAWorker worker = new XFAWorker(configPipeline);
                    XMLParser parser = new XMLParser(false, worker);
                    parser.parse(packets.get("config"), true);
                    try {
                        ConfigResolver configResolver =
                                (ConfigResolver) worker.getWorkerContext().get(configPipeline.getContextKey());
                        flattenerContext.setConfigResolver(configResolver);
                    } catch (NoCustomContextException e) {
                        throw new RuntimeWorkerException(e);
                    }
                    packets.remove("config");
                }
            } else if (xfaPackage instanceof PdfStream) {
                // A single stream holds the whole XDP; processXDP sets the template, form and
                // locale fields directly.
                byte[] b = PdfReader.getStreamBytes((PRStream) xfaPackage);
                DataPipeline xdpDataPipeline = processXDP(b);
                // but only override datasets when none were explicitly provided
                if (dataPipeline == null) {
                    dataPipeline = xdpDataPipeline;
                }
            }

            // A baseProfile attribute on the template root, such as interactiveForms, is stored in
            // the context; that value switches on the import of source pages as static background.
            String baseProfile = templateDom != null ? templateDom.getAttributes().get("baseProfile") : null;
            if (baseProfile != null) {
                flattenerContext.setBaseProfile(baseProfile);
            }

            // Form state is considered only when the template and the datasets were both parsed
            // from this PDF's packet array. For example, with the skip flag off and a form
            // checksum that equals the value computed from the normalized template and datasets,
            // applyFormState becomes true. With no checksum attribute it stays false, as
            // initFlattener set it.
            if (formDom != null && normalizedTemplate != null && normalizedDatasets != null) {
                if (flattenerProperties.isSkipFormStateChecksumCheck()) {
                    applyFormState = true;
                } else if (formDom.retrieveAttribute("checksum") != null) {
                    String checkSum = XFAChecksumCalculator.calculate(normalizedTemplate, normalizedDatasets);
                    String formCheckSum = formDom.retrieveAttribute("checksum");
                    applyFormState = checkSum.equals(formCheckSum);
                }
            }

            flatten(dataPipeline);
        } finally {
            // cleanup the flattener workers
            XFAWorker.closeWorkerContext();
        }
    }

    /**
     * Please call the flatten method only once. On subsequent calls an exception is thrown.
     *
     * @param xdpStream  PDF input stream with XDP contents
     * @param pdfOutputStream    PDF result stream
     * @throws IOException unable to read or write data
     * 
     * @see #flatten(InputStream, OutputStream)
     */
    public void flattenXDP(InputStream xdpStream, OutputStream pdfOutputStream) throws IOException {
        // The flag is set in finally, so even a failed call leaves the instance unusable for
        // another run.
        if (flatteningIsCompleted) {
            throw new XFAFlattenerUnexpectedUsageException("The flatten method can only be called once in a single "
                + "instance of the XFAFlattener class.");
        }

        // There is no source Producer here, so the producer line is built from the product event
        // alone.
        initialize(pdfOutputStream, null);

        try {
            // With a null reader there is no AcroForm and no document font lookup; the font
            // provider is built without an AcroForm.
            initFlattener(null);

            DataPipeline dataPipeline = processXDP(
                    XFAUtil.inputStreamToByteArray(xdpStream));
            // If processing the XDP left a reader in the context, layout goes through the PDF path
            // with the datasets already parsed, so that PDF's own datasets packet does not replace
            // them.
            if (flattenerContext.getReader() != null) {
                reader = flattenerContext.getReader();
                try {
                    flatten(reader, dataPipeline);
                } catch (InterruptedException e) {
                    // ignore
                }
            } else {
                flatten(dataPipeline);
            }
        } finally {
            flatteningIsCompleted = true;
            // cleanup the flattener workers
            XFAWorker.closeWorkerContext();
        }
        // Reached only on success; an exception above skips the confirmation.
        EventManager.getInstance().onEvent(new ConfirmEvent(productEvent));
    }

    /**
     * Flattens an XFA PDF read from xfaInputStream into pdfOutputStream, opening encrypted input
     * as the reader properties say.
     */
    public void flatten(InputStream xfaInputStream, OutputStream pdfOutputStream)
            throws IOException, InterruptedException {
        if (flatteningIsCompleted) {
            throw new XFAFlattenerUnexpectedUsageException("The flatten method can only be called once in a single "
                    + "instance of the XFAFlattener class.");
        }

        if (null == flattenerProperties) {
            flattenerProperties = new XFAFlattenerProperties();
        }
        XFAFlattenerProperties.ReaderProperties readerProperties = flattenerProperties.getReaderProperties();
        PdfReader reader;
        // A password takes precedence over a certificate; with neither, the input is opened
        // without decryption data.
        if (null != readerProperties.password) {
            reader = new PdfReader(xfaInputStream, readerProperties.password);
        } else if (null != readerProperties.certificate) {
            reader = new PdfReader(xfaInputStream, readerProperties.certificate, readerProperties.externalDecryptionProcess);
        } else {
            reader = new PdfReader(xfaInputStream);
        }

        // The source Producer value is passed on, so the output producer line is built from it and
        // from the product event.
        initialize(pdfOutputStream, reader.getInfo().get("Producer"));

        flatten(reader, null);

        // Set only after the whole run succeeded; if an exception propagates, the flag stays
        // unset.
        flatteningIsCompleted = true;
        EventManager.getInstance().onEvent(new ConfirmEvent(productEvent));
    }

    /**
     * Registers the product event, then creates the Document and writer that every later step
     * draws into, applying conformance, metadata, tagging, version and output intent from the
     * properties. It has to run before initFlattener, because the flattener context is built
     * around the document created here.
     */
    private void initialize(OutputStream pdfOutputStream, String oldProducer) throws IOException {
        productEvent = PdfXfaProductEvent.createFlattenXfaEvent(new SequenceId(), null);
        EventManager.getInstance().onEvent(productEvent);
        if (null == flattenerProperties) {
            flattenerProperties = new XFAFlattenerProperties();
        }

        document = new Document();
        String producer = ProducerBuilder.modifyProducer(Collections.singletonList(productEvent), oldProducer);
        // B and U levels get a PDF/A writer with XMP metadata. A levels also mark the output as
        // tagged. Any other level falls back to a plain writer.
        if (null != flattenerProperties.getConformanceLevel()) {
            switch (flattenerProperties.getConformanceLevel()) {
                case PDF_A_1B:
                case PDF_A_2B:
                case PDF_A_3B:
                case PDF_A_2U:
                case PDF_A_3U:
                    writer = getPdfAWriterInstance(document, pdfOutputStream,
                            flattenerProperties.getConformanceLevel().getNormalizedLevel(), producer);
                    writer.createXmpMetadata();
                    break;
                case PDF_A_1A:
                case PDF_A_2A:
                case PDF_A_3A:
                    writer = getPdfAWriterInstance(document, pdfOutputStream,
                            flattenerProperties.getConformanceLevel().getNormalizedLevel(), producer);
                    writer.createXmpMetadata();
                    writer.setTagged();
                    break;
                default:
                    writer = getPdfWriterInstance(document, pdfOutputStream, producer);
                    break;
            }
        } else {
            writer = getPdfWriterInstance(document, pdfOutputStream, producer);
        }
        // A creation date is added whenever MetaData is present; each other field is added only
        // when it is non-null.
        if (null != flattenerProperties.getMetaData()) {
            MetaData metaData = flattenerProperties.getMetaData();
            if (null != metaData.getAuthor()) {
                document.addAuthor(metaData.getAuthor());
            }
            document.addCreationDate();
            if (null != metaData.getCreator()) {
                document.addCreator(metaData.getCreator());
            }
            if (null != metaData.getKeywords()) {
                document.addKeywords(metaData.getKeywords());
            }
            if (null != metaData.getLanguage()) {
                document.addLanguage(metaData.getLanguage());
            }
            if (null != metaData.getSubject()) {
                document.addSubject(metaData.getSubject());
            }
            if (null != metaData.getTitle()) {
                document.addTitle(metaData.getTitle());
            }
        }

        if (flattenerProperties.needsXmpMetaData()) {
            writer.createXmpMetadata();
        }

        if (flattenerProperties.isTagged()) {
            writer.setTagged();
        }

        // A version char of '4' leaves the writer's default version in place; any other char is
        // passed to setPdfVersion.
        if (flattenerProperties.getPfdVersion() != '4') {
            writer.setPdfVersion(flattenerProperties.getPfdVersion());
        }

        document.open();

        // All five output intent values, including the ICC profile, come from the one properties
        // object.
        if (null != flattenerProperties.getOutputIntent()) {
            XFAFlattenerProperties.OutputIntent outputIntent = flattenerProperties.getOutputIntent();
            writer.setOutputIntents(outputIntent.getOutputConditionIdentifier(), outputIntent.getOutputCondition(),
                    outputIntent.getRegistryName(), outputIntent.getInfo(), outputIntent.getIcc());
        }
    }

    /**
     * Calls PdfAWriter's non-public getInstance overload that takes a producer string, through
     * reflection. Any reflection failure is turned into a RuntimeException.
     */
    private PdfWriter getPdfAWriterInstance(Document document, OutputStream outputStream,
                                            PdfAConformanceLevel conformanceLevel, String producer) {
        try {
            Method getInstance = PdfAWriter.class.getDeclaredMethod("getInstance",
                    Document.class, OutputStream.class, PdfAConformanceLevel.class, String.class);
            getInstance.setAccessible(true);
            return (PdfWriter) getInstance.invoke(null, document, outputStream, conformanceLevel, producer);
        } catch (final ReflectiveOperationException ex) {
            throw new RuntimeException("Private getInstance method cannot be invoked through reflection");
        }
    }

    /**
     * The same reflective lookup, for the plain PdfWriter overload that takes a producer string.
     */
    private PdfWriter getPdfWriterInstance(Document document, OutputStream outputStream, String producer) {
        try {
            Method getInstance = PdfWriter.class.getDeclaredMethod("getInstance",
                    Document.class, OutputStream.class, String.class);
            getInstance.setAccessible(true);
            return (PdfWriter) getInstance.invoke(null, document, outputStream, producer);
        } catch (final ReflectiveOperationException ex) {
            throw new RuntimeException("Private getInstance method cannot be invoked through reflection");
        }
    }

    /**
     * Flattens a XDP input document. Internal use only.
     *
     * @param xdpData    XDP input document
     * @param pdfOutputStream    PDF result stream
     * @throws IOException unable to read or write data
     */
    @SuppressWarnings("deprecation")
    public void flattenXDP(org.w3c.dom.Document xdpData, OutputStream pdfOutputStream)
            throws IOException {
        // Works like the stream variant, but the DOM is first serialized to bytes with a JAXP
        // Transformer and then parsed by processXDP. Unlike the stream variant, it does not switch
        // to the PDF path when the XDP leaves a reader in the context.
        if (flatteningIsCompleted) {
            throw new XFAFlattenerUnexpectedUsageException("The flatten method can only be called once in a single "
                    + "instance of the XFAFlattener class.");
        }

        initialize(pdfOutputStream, null);

        try {
            initFlattener(null);

            Source source = new DOMSource(xdpData);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Result result = new StreamResult(out);
            TransformerFactory factory = TransformerFactory.newInstance();
            try {
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                Transformer transformer = factory.newTransformer();
                transformer.transform(source, result);
            } catch (Exception e) {
                // If serializing fails, no pages are laid out and no confirm event is sent. The
                // finally block still marks the flattener as used.
                throw new IOException(e);
            }
            DataPipeline dataPipeline = processXDP(out.toByteArray());
            flatten(dataPipeline);
        } finally {
            flatteningIsCompleted = true;
            // cleanup the flattener workers
            XFAWorker.closeWorkerContext();
        }
        EventManager.getInstance().onEvent(new ConfirmEvent(productEvent));
    }

    @Override
    public void setCssAppliers(final CssAppliers cssAppliers) {
        this.cssAppliers = cssAppliers;
    }

    @Override
    public CssAppliers getCssAppliers() {
        return cssAppliers;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * The setters return this for chaining. They only affect a run when called before a flatten
     * method, since each value is read during that run.
     */
    public XFAFlattener setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        return this;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Stays null until initFlattener installs a default AppConfig, which it does only when none
     * was set.
     */
    public XFAFlattener setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
        return this;
    }

    public HostConfig getHostConfig() {
        return hostConfig;
    }

    public XFAFlattener setHostConfig(HostConfig hostConfig) {
        this.hostConfig = hostConfig;
        return this;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Used by the locale pipeline and by the fallback LocaleResolver that flatten creates when the
     * input has no localeSet packet.
     */
    public XFAFlattener setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
        return this;
    }

    public List<String> getExtraEventList() {
        return extraEventList;
    }

    /**
     * Names of extra script events that run after the standard events on the root form and on each
     * page area.
     */
    public XFAFlattener setExtraEventList(List<String> extraEventList) {
        this.extraEventList = extraEventList;
        return this;
    }

    public IHrefResolver getHrefResolver() {
        return hrefResolver;
    }

    /**
     * Reaches only the template pipeline built for XDP input.
     */
    public XFAFlattener setHrefResolver(IHrefResolver hrefResolver) {
        this.hrefResolver = hrefResolver;
        return this;
    }

    public XFAFontSettings getFontSettings() {
        return fontSettings;
    }

    /**
     * initFlattener reads these when building the font provider; isUseDocumentNotXFAFonts there
     * also pulls in fonts from the source pages' resources.
     */
    public XFAFlattener setFontSettings(XFAFontSettings fontSettings) {
        this.fontSettings = fontSettings;
        return this;
    }

    public XFAFlattenerProperties getFlattenerProperties() {
        return flattenerProperties;
    }

    public XFAFlattener setFlattenerProperties(XFAFlattenerProperties flattenerProperties) {
        this.flattenerProperties = flattenerProperties;
        return this;
    }

    /**
     * Builds a matrix that rotates a crop box by minus the page rotation and moves the result so
     * it starts at the origin. Example: rotation 90 and crop box 0 0 612 792. The corners rotate
     * to (0,0) and (792,-612), and the normalized box starts at (0,-612), so the translation is
     * (0,612). The matrix comes out as about [0, -1, 1, 0, 0, 612], which maps (612,0) to (0,0)
     * and (0,792) to (792,612).
     */
    public static double[] getRotationTransformationMatrix(int rotationAngle, Rectangle cropBox) {
        Point2D lowLeft = new Point(cropBox.getLeft(), cropBox.getBottom());
        Point2D upperRight = new Point(cropBox.getRight(), cropBox.getTop());
        AffineTransform rotation = AffineTransform.getRotateInstance(Math.toRadians(-rotationAngle));
        // rotate and translate into the first quadrant
        lowLeft = rotation.transform(lowLeft, null);
        upperRight = rotation.transform(upperRight, null);
        Rectangle transformedRectangle = new Rectangle(
                (float) lowLeft.getX(), (float) lowLeft.getY(),
                (float) upperRight.getX(), (float) upperRight.getY());
        // Normalizing puts the corners back in order, since rotation can leave the old lower-left
        // above or right of the old upper-right.
        transformedRectangle.normalize();
        AffineTransform transformation = new AffineTransform(
                1, 0, 0, 1,
                -transformedRectangle.getLeft(), -transformedRectangle.getBottom());
        // concatenate transformation
        transformation.concatenate(rotation);
        double[] transformationMatrix = new double[6];
        transformation.getMatrix(transformationMatrix);

        return transformationMatrix;
    }

    /**
     * Resets the per-run state. For a PDF it requires an AcroForm and reads the XFAImages names.
     * It then builds the font provider, CSS appliers, FlattenerContext and JS root, and installs
     * default host and app configs when none were set. It uses the document field, so initialize
     * must already have run.
     */
    private PRAcroForm initFlattener(PdfReader reader) {
        if (counter != 0 && counter == checkEveryN) {
            counter = -1;
        }
        counter++;
        PRAcroForm acroForm = null;
        // With a null reader the AcroForm stays null and no image names are read.
        if (reader != null) {
            acroForm = reader.getAcroForm();
            if (null == acroForm) {
                throw new NoAcroFormFound();
            }
            PdfDictionary catalog = reader.getCatalog();
            PdfDictionary names = catalog.getAsDict(PdfName.NAMES);
            if (names != null) {
                PdfDictionary xfaImagesDict = names.getAsDict(new PdfName("XFAImages"));
                if (xfaImagesDict != null) {
                    xfaImagesArr = xfaImagesDict.getAsArray(PdfName.NAMES);
                }
            }
        }
        fontProvider = new XFAFontProvider(acroForm, fontSettings);
        // add fonts from page resources to fontProvider
        // The PRIMARY purpose is to enable getting to all fonts which are used in document,
        // but are not in XFA resources.
        if (reader != null && fontSettings != null && fontSettings.isUseDocumentNotXFAFonts()) {
            // PdfReader pages are numbered from 1, so the loop runs up to and including
            // getNumberOfPages.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                PdfDictionary pageResources = reader.getPageResources(i);
                if (pageResources != null) {
                    PdfDictionary fontDictionary = pageResources.getAsDict(PdfName.FONT);
                    if (fontDictionary != null) {
                        fontProvider.addFonts(fontDictionary);
                    }
                }
            }
        }
        // Overwrites any appliers set through setCssAppliers; the chunk applier needs the font
        // provider built just above.
        cssAppliers = new XFACssAppliersImpl();
        cssAppliers.setChunkCssAplier(new XFAChunkCssApplier(fontProvider));
        flattenerContext = new FlattenerContext(fontProvider, document, xfaImagesArr);
        // The reader is stored both here and in the context; flattenXDP later reads the context's
        // reader back.
        this.reader = reader;
        flattenerContext.setReader(reader);
        if (this.hostConfig == null) {
            this.hostConfig = new HostConfig();
        }
        flattenerContext.setHostConfig(hostConfig);
        if (this.appConfig == null) {
            this.appConfig = new AppConfig();
        }
        flattenerContext.setAppConfig(appConfig);
        jsXfa = new JsXfa(flattenerContext);
        applyFormState = false;

        return acroForm;
    }

    /**
     * Parses a whole XDP document in one pass, through an XdpPipeline that routes each packet to
     * its own pipeline. It then copies the results of the packets that were present into the
     * locale, template and form fields. The returned data pipeline is the new one even if the XDP
     * had no datasets; when it has no data DOM, flatten creates an empty one.
     */
    private DataPipeline processXDP(byte[] b) throws IOException {
        ByteArrayInputStream bin = new ByteArrayInputStream(b);
        TemplateBuilderPipeline template = new TemplateBuilderPipeline(cssAppliers, hrefResolver);
        FormBuilderPipeline form = new FormBuilderPipeline(cssAppliers);
        DataPipeline dataPipeline = new DataPipeline(null, cssAppliers, jsXfa);
        LocalePipeline locale = new LocalePipeline(null, defaultLocale);
        // The pdf packet goes to a pipeline that shares the flattener context.
        PdfPipeline pdf = new PdfPipeline(null, flattenerContext);
        XdpPipeline xdpPipeline = new XdpPipeline(locale, template, form, dataPipeline, pdf);
        XFAWorker worker = new XFAWorker(xdpPipeline);
        XMLParser parser = new XMLParser(false, worker);
        parser.parse(bin, true);
        try {
            // Results are read only for packets the pipeline saw, so an absent packet keeps
            // whatever value was set earlier.
            if (xdpPipeline.wasLocale()) {
                localeResolver = (LocaleResolver) worker.getWorkerContext().get(locale.getContextKey());
            }
            if (xdpPipeline.wasTemplate()) {
                ObjectContext objectContext =
                        (ObjectContext) worker.getWorkerContext().get(template.getContextKey());
                XFAFlattenerData xfd = (XFAFlattenerData) objectContext.get();
                templateDom = xfd.getTemplateDom();
                flattenerContext.setLegacyPlusPrint(template.isLegacyPlusPrint());
                flattenerContext.setXfaVersion(template.getXfaVersion());
            }
            if (xdpPipeline.wasForm()) {
                ObjectContext objectContext =
                        (ObjectContext) worker.getWorkerContext().get(form.getContextKey());
                XFAFlattenerData xfd = (XFAFlattenerData) objectContext.get();
                formDom = xfd.getTemplateDom();
            }
            return dataPipeline;
        } catch (NoCustomContextException e) {
            throw new RuntimeWorkerException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private void flatten(DataPipeline dataPipeline) throws IOException {
        // Builds the scriptable form from the template and the data and registers the global
        // script objects. When the form has a page set, it lays the form out. It closes the
        // document at the end.
        if (dataPipeline == null) {
            dataPipeline = new DataPipeline(null, cssAppliers, jsXfa);
        }
        if (dataPipeline.getDataDom() == null) {
            // no data available: create an empty data dom
            dataPipeline.setDataDom(new DataTag(UUID.randomUUID().toString()));
            JsDataModel datasetsNodeDom = new JsDataModel("datasets", jsXfa);
            dataPipeline.setDataSetsNodeDom(datasetsNodeDom);
            DataTag rootDataTag = new DataTag("data");
            JsDataGroup dataNode = new JsDataGroup(rootDataTag, datasetsNodeDom);
            rootDataTag.setNode(dataNode);
            datasetsNodeDom.addChild(dataNode);
            dataPipeline.setDataNodeDom(dataNode);
        }
        // $data and the datasets model are registered on the root before the form, and script
        // variables are evaluated only after $form holds the root subform.
        jsXfa.addChild(dataPipeline.getDataNodeDom());
        jsXfa.defineProperty("$data", dataPipeline.getDataNodeDom());
        jsXfa.addChild(dataPipeline.getDatasetsNodeDom());
        if (null == localeResolver) {
            localeResolver = new LocaleResolver();
            localeResolver.setDefaultLocale(defaultLocale);
        }
        // initialize locale resolver in flattener context
        flattenerContext.setLocaleResolver(localeResolver);
        // initialize global $form
        JsForm jsForm = new JsForm(jsXfa);
        if (null == templateDom) {
            throw new IncorrectXFAStructureException("Template dom could not be found. Please check if your input document contains a template element.");
        }
        // The form DOM is built from the template's first subform child, bound to the data DOM.
        FormBuilder jsFormBuilder =
                new FormBuilder(
                        (XFATemplateTag) templateDom.getChild("subform", ""),
                        dataPipeline.getDataDom(),
                        jsForm,
                        flattenerContext);
        // the first element of form dom is a subform element
        flattenerContext.setFormBuilder(jsFormBuilder);
        formDomPositioner = (SubFormPositioner) jsFormBuilder.getFormDom();
        jsForm.addChild(formDomPositioner);
        // initialize global $ variable
        jsXfa.addChild(jsForm);

        flattenerContext.evaluateScriptVariables();

        // The root subform is also exposed under its own name on a template object, unless that
        // name is template.
        if (!"template".equals(formDomPositioner.retrieveName())) {
            JsTemplate templateJsObject = new JsTemplate(jsXfa);
            templateJsObject.defineProperty(formDomPositioner.retrieveName(), formDomPositioner);
            jsXfa.addChild(templateJsObject);
        }
        // Without a pageSet nothing is laid out, and the document is closed with no form pages.
        pageSet = (PageSet) formDomPositioner.searchNodeByClassName("pageSet");
        try {
            if (null != pageSet) {
                flattenerContext.setPageSet(pageSet);
                flattenerContext.setDomPositioner(formDomPositioner);

                // Tagged output gets a language and a displayed title: the root's locale or en_US,
                // and, when the info has no title, the form name or untitled.
                if (writer.isTagged()) {
                    String locale = (String) formDomPositioner.getOwnProperty("locale");
                    if (locale == null) {
                        locale = "en_US";
                    }
                    document.addLanguage(locale);
                    document.setAccessibleAttribute(PdfName.LANG, new PdfString(locale));
                    PdfDictionary info = writer.getInfo();
                    if (info.get(PdfName.TITLE) == null) {
                        String title = formDomPositioner.getName();
                        if (title == null) {
                            title = "untitled";
                        }
                        info.put(PdfName.TITLE, new PdfString(title));
                    }
                    writer.setViewerPreferences(PdfWriter.DisplayDocTitle);
                }
                writer.createXmpMetadata();

                flattenerContext.setViewMode(viewMode);
                flattenerContext.setExtraEventList(extraEventList);
                placeFormDom();
                // now the positioning process.
                positionElements();
                // For the interactiveForms profile, source pages keep being added while the
                // writer's page number does not exceed the source page count, so every source page
                // appears even if the form laid out fewer pages.
                while (isAddStaticContent() && writer.getCurrentPageNumber() <= reader.getNumberOfPages()) {
                    processBreak();
                }
            }
            document.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the bytes of an XFA packet. An indirect reference is resolved through the reader, a
     * direct PRStream is read as it is, and any other stream type raises a RuntimeException.
     */
    private ByteArrayInputStream getStreamContents(PdfReader reader, PdfObject pdfObject) throws IOException {
        byte[] streamBytes = null;
        if (pdfObject.isIndirect()) {
            streamBytes = getStreamFromIndirectReference(reader, (PdfIndirectReference) pdfObject);
        } else if (pdfObject instanceof PRStream) {
            streamBytes = PdfReader.getStreamBytes((PRStream) pdfObject);

        } else if (pdfObject.isStream()) {
            throw new RuntimeException("PdfStream found");
        }
        return new ByteArrayInputStream(streamBytes);
    }

    private byte[] getStreamFromIndirectReference(PdfReader reader, PdfIndirectReference ir) throws IOException {
        // Requires the referenced object to be a PRStream; otherwise the cast throws
        // ClassCastException.
        return PdfReader.getStreamBytes((PRStream) reader.getPdfObject(ir.getNumber()));
    }

    private void updatePageNumber(Positioner pageArea) {
        // A page area whose numbered attribute is "0" moves to the next page without counting it;
        // a null area or any other value counts the page.
        boolean numbered = (pageArea == null || !"0".equals(pageArea.retrieveAttribute("numbered")));
        flattenerContext.moveToNextPage(numbered);
    }

    /**
     * Lays out the form across content areas and pages. The root positioner is drawn into the
     * current content area, and the part that does not fit comes back as the overflow positioner.
     * The loop then moves to the next content area or page, draws trailers and leaders, shifts the
     * form so the overflow starts at the new area's top, and positions again until nothing
     * overflows. Page areas queued along the way are drawn at the end, once numbers and counts are
     * final.
     */
    private void positionElements() throws DocumentException, IOException {
        if (formDomPositioner != null) {
            // page area positioners waiting to be flushed
            List<Positioner> pageAreas = new ArrayList<Positioner>();

            if (pageSet.getCurrentPageArea() != null) {
                updatePageNumber(pageSet.getCurrentPageArea());

                // clone is necessary, as we shift the content area
                XFARectangle boundingContentArea =
                        pageSet.getCurrentPageArea().getCurrentContentArea().getRect().clone();

                // The form is translated by the area's top, and the bounding area's top becomes 0.
                // Example: a content area with ury 770 moves the form by 770 and leaves a bounding
                // ury of 0.
                float pageContentAreaShift = boundingContentArea.getUry();

                formDomPositioner.applyTranslation(0f, pageContentAreaShift);


                // The matrix is saved before the x offset, so it holds only the accumulated
                // vertical translation; each content area's llx is added fresh on top of it.
                AffineTransform matrix = (AffineTransform) formDomPositioner.getTransformation().clone();
                formDomPositioner.applyTranslation(boundingContentArea.getLlx(), 0f);

                boundingContentArea.setUry(boundingContentArea.getUry() - pageContentAreaShift);

                // The result is the positioner that did not fit, or null when the whole form fit.
                Positioner overflowPositioner = formDomPositioner.position(
                        writer.getDirectContent(), boundingContentArea,
                        pageSet.getCurrentPageArea(), true, 0f);


                BreakConditions breakConditions = null;
                BreakConditions previousBreakConditions = null;
                BreakConditions breakAfterConditions = null;

                while (overflowPositioner != null) {
                    // The break-after of the last overflowing subform is kept; in duplex layout it
                    // can choose the final page area.
                    breakAfterConditions = (overflowPositioner instanceof SubFormPositioner)
                            ? ((SubFormPositioner) overflowPositioner).getFirstBreakAfter() : null;

                    //set trailer and leader
                    if (null != overflowPositioner.getOverflowConditions()) {
                        // A trailer is built from the data of the nearest ancestor of its parent
                        // that has data. It is placed at the parent's left edge and the
                        // overflowing part's ury and drawn only when visible or invisible. The
                        // overflow conditions then move on to the next trailer.
                        TrailerLeaderElement trailer = overflowPositioner.getOverflowConditions().getCurrentTrailer();
                        if (null != trailer) {
                            Positioner trailerParentPositioner = overflowPositioner.getOverflowConditions().getTrailerParent();
                            XFARectangle trailerParentPositionerAbsoluteBbox = trailerParentPositioner.getAbsoluteBbox();
                            XFARectangle overflowAbsoluteBbox = overflowPositioner.getAbsoluteBbox();
                            Positioner positionerWithData = trailerParentPositioner;
                            while (null == positionerWithData.getData() && null != positionerWithData.getParent()) {
                                positionerWithData = positionerWithData.getParent();
                            }
                            DataTag dt = positionerWithData.getData();
                            Positioner trailerPositioner =
                                    (Positioner) flattenerContext.getFormBuilder()
                                            .buildSubformInstance(
                                                    trailer.getFormTag(), null, dt, true
                                            );
                            trailerPositioner.place(trailerParentPositionerAbsoluteBbox.getLlx(), overflowAbsoluteBbox.getUry());
                            if (trailerPositioner.isVisible() || trailerPositioner.isInvisible()) {
                                trailerPositioner.position(writer.getDirectContent(), null, null, false, 0f);
                            }
                            overflowPositioner.getOverflowConditions().getNextTrailer();
                        }
                    }
                    // normalize
                    float shift = pageContentAreaShift + boundingContentArea.getUry() -
                            pageSet.getCurrentPageArea().getCurrentContentArea().getRect().getUry();
                    previousBreakConditions = breakConditions;
                    // The break conditions are read and then cleared on the positioner, so this
                    // pass is the one that acts on them.
                    breakConditions = overflowPositioner.getBreakConditions();
                    overflowPositioner.setBreakConditions(null);
                    ContentArea nextContentArea = pageSet.nextContentArea(breakConditions);
                    boolean isStartNew;
                    boolean shouldProcessBreak = true;
                    // A break is needed when the next area belongs to another page area, when it
                    // is the current area again because that one is full, or when startNew is set
                    // and the next area does not lie ahead on this page. With no next content
                    // area, a break is always processed.
                    if (null != nextContentArea) {
                        // next contentArea is in a new pageArea
                        boolean pageAreaChanged = (nextContentArea.getPageArea() != pageSet.getCurrentPageArea());
                        boolean areaOverflown = (pageSet.getCurrentPageArea().getCurrentContentArea() == nextContentArea);
                        int contentAreaIndex = pageSet.getCurrentPageArea().indexOf(nextContentArea);
                        boolean nextAreaIsAhead = (contentAreaIndex < 0 ||
                                contentAreaIndex > pageSet.getCurrentPageArea().getCurrentContentAreaInd());
                        isStartNew = (null != breakConditions && breakConditions.getStartNew());

                        shouldProcessBreak = pageAreaChanged || areaOverflown || (isStartNew && !nextAreaIsAhead);
                    }
                    if (shouldProcessBreak) {
                        boolean forcePageNumberUpdate = false;
                        boolean pageAreaWasUnused = false;
                        // An empty page is reused instead of starting another, unless one of four
                        // patterns asks for a fresh page. The four are: an evaluated targeted
                        // break after page 1 whose target differs from the previous break's; on
                        // page 1, an evaluated before-break with no target, or one aimed at
                        // another pageArea with startNew; an evaluated before-break right after an
                        // evaluated after-break with another target; two evaluated before-breaks
                        // from different positioners.
                        if (writer.isPageEmpty() &&
                                (null == breakConditions
                                        || !breakConditions.evaluate()
                                        || writer.getPageNumber() <= 1
                                        || null == breakConditions.getTarget()
                                        || null == previousBreakConditions
                                        || BreakConditions.targetsEqual(previousBreakConditions, breakConditions)
                                )
                                &&
                                (null == breakConditions
                                        || !breakConditions.evaluate()
                                        || writer.getPageNumber() != 1
                                        || !"before".equals(breakConditions.getSubType())
                                        || null != breakConditions.getTarget()
                                        && (!"pageArea".equals(breakConditions.getType())
                                        || !breakConditions.getStartNew()
                                        || null == pageSet.getCurrentPageArea()
                                        || pageSet.getCurrentPageArea().retrieveName().equals(breakConditions.getTarget()))
                                )
                                &&
                                (null == breakConditions
                                        || !breakConditions.evaluate()
                                        || null == previousBreakConditions
                                        || !previousBreakConditions.evaluate()
                                        || !"before".equals(breakConditions.getSubType())
                                        || !"after".equals(previousBreakConditions.getSubType())
                                        || BreakConditions.targetsEqual(previousBreakConditions, breakConditions)
                                )
                                &&
                                (null == breakConditions
                                        || !breakConditions.evaluate()
                                        || null == previousBreakConditions
                                        || !previousBreakConditions.evaluate()
                                        || !"before".equals(breakConditions.getSubType())
                                        || !"before".equals(previousBreakConditions.getSubType())
                                        || breakConditions.getPositioner() == previousBreakConditions.getPositioner()
                                )) {

                            // Reusing the empty first page restarts page numbering and forces a
                            // number update after the break. On a later page the current area is
                            // marked unused so it is rewound below. It gets a fresh instance when
                            // both breaks exist and the area is already queued.
                            if (writer.getPageNumber() == 1) {
                                flattenerContext.resetPageNumbers();
                                forcePageNumberUpdate = true;
                            } else {
                                pageAreaWasUnused = true;
                                if (null != breakConditions
                                        && null != previousBreakConditions
                                        && pageAreas.contains(pageSet.getCurrentPageArea())) {
                                    pageSet.getNewInstanceOfCurrentPageArea();
                                }
                            }
                        } else {
                            // Otherwise the current page is finished and its page area is queued
                            // for drawing. An overflowing field then clears the page content areas
                            // it recorded as overflowed.
                            processNewPageArea(pageAreas);
                            if (overflowPositioner instanceof FieldPositioner) {
                                overflowPositioner.clearOverflowedPageContentAreas();
                            }
                        }

                        // nextPageArea updates the current page
                        PageArea previousPageArea = pageSet.getCurrentPageArea();
                        PageArea nextArea;
                        // An unused page area is rewound with the previous break for the current
                        // page number and replaced by a new instance; otherwise the next page area
                        // is chosen for the following page number.
                        if (pageAreaWasUnused) {
                            // rewind
                            pageSet.nextPageArea(previousBreakConditions, nextContentArea, writer.getCurrentPageNumber());
                            nextArea = pageSet.getNewInstanceOfCurrentPageArea();
                        } else {
                            nextArea = pageSet.nextPageArea(breakConditions, nextContentArea, writer.getCurrentPageNumber() + 1);
                        }
                        // In duplex pagination, a targeted break that starts a new area or crosses
                        // page sets lands on the wrong side in two cases: an odd-only next area
                        // while the current page is odd, or an even-only one while it is even.
                        // Example: the writer is on page 3 and the next area is marked odd; the
                        // next page would be 4, so a blank page comes first.
                        boolean nextPageAreaDoesNotMatchOddEvenCondition =
                                null != breakConditions && null != breakConditions.getTarget()
                                        && pageSet.isDuplexPagination()
                                        && ((breakConditions.getStartNew()
                                        || PageArea.arePartsOfDifferentPageSets(previousPageArea, nextArea))
                                        && ("odd".equals(nextArea.retrieveAttribute("oddOrEven"))
                                        && writer.getCurrentPageNumber() % 2 == 1
                                        || "even".equals(nextArea.retrieveAttribute("oddOrEven"))
                                        && writer.getCurrentPageNumber() % 2 == 0));

                        // The same test for the pageOdd and pageEven break types: a pageOdd break
                        // while on page 3 would put the content on even page 4.
                        boolean pageNumberDoesNotMatchOddEvenBreakType =
                                null != breakConditions
                                        && breakConditions.evaluate()
                                        && ("pageOdd".equals(breakConditions.getType())
                                        && writer.getCurrentPageNumber() % 2 == 1
                                        || "pageEven".equals(breakConditions.getType())
                                        && writer.getCurrentPageNumber() % 2 == 0);

                        // When a blank page area exists, it is laid out on the wrong side and
                        // queued. The next area's occurrence count is then lowered by one before
                        // the page set is advanced again past the blank page.
                        if ((nextPageAreaDoesNotMatchOddEvenCondition
                                || pageNumberDoesNotMatchOddEvenBreakType)
                                && pageSet.isDuplexPagination()) {
                            // get the blank page area for the right sheet side
                            PageArea blankPageArea = pageSet.nextBlankPageArea(previousPageArea, writer.getCurrentPageNumber() + 1);
                            if (null != blankPageArea) {
                                pageSet.setCurrentPageArea(blankPageArea);
                                processBreak();
                                updatePageNumber(blankPageArea);
                                processNewPageArea(pageAreas);
                            }
                            nextArea.setOccured(nextArea.getOccured() - 1);
                            // fast forward
                            pageSet.nextPageArea(breakConditions, nextContentArea, writer.getCurrentPageNumber() + 1);
                        }

                        // The page number is updated only when the break really added a writer
                        // page, or when the first page was reused.
                        int previousPageNumber = writer.getPageNumber();
                        processBreak();

                        if (writer.getPageNumber() > previousPageNumber || forcePageNumberUpdate) {
                            updatePageNumber(pageSet.getCurrentPageArea());
                        }
                    } else {
                        // No break: layout continues in the next content area of the same page
                        // area.
                        pageSet.getCurrentPageArea().setCurrentContentArea(nextContentArea);
                    }
                    // When the page set has no page area left, layout ends.
                    if (null == pageSet.getCurrentPageArea()) {
                        break;
                    }

                    // A fresh clone of the new content area; its ury is adjusted below.
                    boundingContentArea =
                            pageSet.getCurrentPageArea().getCurrentContentArea().getRect().clone();

                    if (null != overflowPositioner.getOverflowConditions()) {
                        TrailerLeaderElement leader = overflowPositioner.getOverflowConditions().getCurrentLeader();
                        if (null != leader) {
                            Positioner leaderParentPositioner = overflowPositioner.getOverflowConditions().getLeaderParent();
                            // Leaders are added only when their parent was split across areas or
                            // uses positioned layout.
                            if ((PositionResult.State.CONTENT_PART == leaderParentPositioner.getPositionState())
                                    || ("position".equals(leaderParentPositioner.getLayout()))) {
                                // The x origin comes from the overflowing positioner's parent box
                                // after margins, or from the leader parent's box when there is no
                                // parent.
                                float leaderParentAbsoluteLlx = 0f;
                                if (null != overflowPositioner.getParent()) {
                                    XFARectangle overflowPositionerParentBbox = overflowPositioner.getParent().getAbsoluteBbox(true);
                                    overflowPositioner.getParent().applyMargins(overflowPositionerParentBbox);
                                    leaderParentAbsoluteLlx = overflowPositionerParentBbox.getLlx();
                                } else {
                                    leaderParentAbsoluteLlx = leaderParentPositioner.getAbsoluteBbox(true).getLlx();

                                }

                                Positioner positionerWithData = leaderParentPositioner;
                                while (null == positionerWithData.getData() && null != positionerWithData.getParent()) {
                                    positionerWithData = positionerWithData.getParent();
                                }
                                DataTag dt = positionerWithData.getData();

                                // A failed leader build is logged and the leader is skipped, so
                                // layout goes on without it.
                                Positioner leaderPositioner = null;
                                try {
                                    leaderPositioner =
                                            (Positioner) flattenerContext.getFormBuilder()
                                                    .buildSubformInstance(
                                                            leader.getFormTag(), null, dt, true
                                                    );
                                } catch (Exception exc) {
                                    logger.warn("Building leader positioner went wrong. Please check your form for irregularities.");
                                }

                                if (null != leaderPositioner) {
                                    // In a table parent, the leader's cells are laid out
                                    // horizontally before it is placed.
                                    if ("table".equals(leaderParentPositioner.getLayout())) {
                                        TableLayoutManager tableLayoutManager = new TableLayoutManager(leaderParentPositioner);
                                        tableLayoutManager.preprocessHorizontalCellLayout(leaderPositioner);
                                    }

                                    // x and y are cleared, so place puts the leader at the content
                                    // area's left plus the parent's left, and at the area's top
                                    // moved by shift.
                                    leaderPositioner.defineProperty("y", null);
                                    leaderPositioner.defineProperty("x", null);
                                    leaderPositioner.place(
                                            boundingContentArea.getLlx() + leaderParentAbsoluteLlx,
                                            boundingContentArea.getUry() + shift
                                    );
                                    //set parent scope
                                    leaderPositioner.setParentScope(leaderParentPositioner);
                                    // Scripts run in the same order as on the root form:
                                    // initialize, calculate, ready on $form, ready on $layout.
                                    leaderPositioner.execEvent("initialize", null);
                                    leaderPositioner.execCalculate();
                                    leaderPositioner.execEvent("ready", "$form");
                                    leaderPositioner.execEvent("ready", "$layout");
                                    if (leaderPositioner.isVisible() || leaderPositioner.isInvisible()) {
                                        leaderPositioner.position(writer.getDirectContent(), null, null, false, 0f);
                                    }
                                    // A leader that takes up space lowers shift by its height, so
                                    // the overflowing content starts below it.
                                    if (!(leaderPositioner.isHidden() || leaderPositioner.isInactive())) {
                                        shift = shift - leaderPositioner.getBBox().getHeight();
                                    }
                                    overflowPositioner.getOverflowConditions().getNextLeader();
                                }
                            }
                        }
                    }


                    // shift grows by the gap between the new area's top and the overflowing
                    // positioner's top in form coordinates, so that part starts at the area's top;
                    // a hidden or inactive positioner adds nothing.
                    if (!(overflowPositioner.isHidden() || overflowPositioner.isInactive())) {
                        shift += boundingContentArea.getUry() - (overflowPositioner.getAbsoluteBbox(true).getUry() + pageContentAreaShift);
                    }


                    // The bounding area is expressed in the form's shifted coordinates. The saved
                    // matrix, which holds only vertical shifts, is restored, the new shift is
                    // applied and saved, and the area's llx is added for this pass only.
                    boundingContentArea.setUry(boundingContentArea.getUry() - pageContentAreaShift - shift);
                    formDomPositioner.setTransformation(matrix);
                    formDomPositioner.applyTranslation(0f, shift);
                    matrix = (AffineTransform) formDomPositioner.getTransformation().clone();
                    formDomPositioner.applyTranslation(boundingContentArea.getLlx(), 0f);


                    overflowPositioner = formDomPositioner.position(
                            writer.getDirectContent(), boundingContentArea,
                            pageSet.getCurrentPageArea(), true, 0f);

                    // The vertical shift accumulates across all areas and pages.
                    pageContentAreaShift += shift;
                }

                // Page and sheet counts are fixed once the layout loop has ended.
                normalizePageCount();


                // With more than one page, an empty last page and no pending break, that page is
                // dropped from the page and sheet counts. Otherwise an empty page gets a PDF
                // comment in its content so the writer no longer sees it as empty, and the current
                // page area is queued.
                if (flattenerContext.getPageCount() > 1 && writer.isPageEmpty()
                        && null == breakConditions && null != flattenerContext.getCurrentPageNumber()) {
                    // skip last page if empty
                    flattenerContext.setPageCount(flattenerContext.getPageCount() - 1);
                    flattenerContext.setSheetCount(flattenerContext.getSheetCount() - 1);
                } else {
                    if (writer.isPageEmpty()) {
                        writer.getDirectContent().getInternalBuffer().append("%blank page");
                    }
                    if (null != pageSet.getCurrentPageArea()) {
                        processNewPageArea(pageAreas);
                    }
                }
                // In duplex pagination, an odd page number gets one more page so the sheet count
                // becomes even. That page uses the area marked for the last page position, or else
                // the one chosen by the last break-after.
                if (pageSet.isDuplexPagination()
                        && (writer.getPageNumber() % 2) != 0) {
                    PageArea lastPageArea = pageSet.findPageAreaWithLastPagePosition();
                    boolean foundMatchingLastPageArea = false;
                    if (null != lastPageArea) {
                        pageSet.setCurrentPageArea(lastPageArea);
                        foundMatchingLastPageArea = true;
                    } else {
                        if (null != breakAfterConditions) {
                            pageSet.nextPageArea(breakAfterConditions, null, writer.getCurrentPageNumber() + 1);
                            foundMatchingLastPageArea = true;
                        }
                    }
                    if (foundMatchingLastPageArea) {
                        updatePageNumber(pageSet.getCurrentPageArea());
                        normalizePageCount();
                        processBreak();
                        processNewPageArea(pageAreas);
                    }
                }
                // Numbers are reset before flushing, because flushPageAreas advances them again
                // for each queued page area.
                flattenerContext.resetPageNumbers();

                flushPageAreas(pageAreas);

                // Totals are set after flushing, so text drawers left unresolved during layout are
                // drawn with the final values.
                flattenerContext.setCurrentPageNumber(flattenerContext.getPageCount());
                flattenerContext.setCurrentSheetNumber(writer.getPageNumber());
                flattenerContext.setCurrentAbsPageNumber(writer.getPageNumber());
                flattenerContext.drawUnresolvedTextDrawers();
                // free the reference to let the GC do the job
                formDomPositioner = null;
            }
        }
    }

    /**
     * Normalize page numbering
     */
    private void normalizePageCount() {
        int pageCount;
        // Example: no current page number, last numbered page 3 and the writer on page 5 give a
        // page count of 3 and a sheet count of 5. A current page number of 0 counts as missing.
        if (flattenerContext.getCurrentPageNumber() != null && flattenerContext.getCurrentPageNumber() != 0) {
            pageCount = flattenerContext.getCurrentPageNumber();
        } else {
            if (flattenerContext.getLastNumberedPage() != null) {
                pageCount = flattenerContext.getLastNumberedPage();
            } else {
                pageCount = writer.getPageNumber();
            }
        }
        flattenerContext.setPageCount(pageCount);
        flattenerContext.setSheetCount(writer.getPageNumber());
    }

    /**
     * @param pageAreas to flush
     * @throws DocumentException DocumentException
     * @throws IOException IOException
     */
    private void flushPageAreas(List<Positioner> pageAreas) throws DocumentException, IOException {
        // Each queued page area advances page numbering, runs its scripts and is drawn onto the
        // template canvas that processNewPageArea gave it. It is then removed, so the list ends
        // empty.
        Iterator<Positioner> positionItr = pageAreas.iterator();
        while (positionItr.hasNext()) {
            Positioner pageAreaPositioner = positionItr.next();
            //set pageCount
            updatePageNumber(pageAreaPositioner);
            pageAreaPositioner.execEvent("initialize", null);
            pageAreaPositioner.execCalculate();
            pageAreaPositioner.execEvent("ready", null);
            pageAreaPositioner.execEvent("docReady", null);
            pageAreaPositioner.execValidate();
            if (null != extraEventList) {
                for (String event : extraEventList) {
                    pageAreaPositioner.execEvent(event, null);
                }
            }

            pageAreaPositioner.place();
            pageAreaPositioner.position(pageAreaPositioner.getCanvas(), null, null, false, 0f);
            positionItr.remove();
        }
    }

    private void processNewPageArea(List<Positioner> pageAreas) throws IOException, DocumentException {
        // process new PageArea
        SubFormPositioner pageAreaPositioner = ensurePageAreaNotRepeated(pageAreas);
        float width = (pageSet.getCurrentPageArea().getCurrentContentArea() != null)
                ? pageSet.getCurrentPageArea().getCurrentContentArea().getRect().getWidth()
                : writer.getPageSize().getWidth();

        float height = (pageSet.getCurrentPageArea().getCurrentContentArea() != null)
                ? pageSet.getCurrentPageArea().getCurrentContentArea().getRect().getHeight()
                : writer.getPageSize().getHeight();

        PdfTemplate pdfTemplate =
                writer.getDirectContentUnder().createTemplate(width, height);

        pdfTemplate.setBoundingBox(writer.getPageSize());
        writer.getDirectContentUnder().addTemplate(pdfTemplate, 0f, 0f, true);

        pageAreaPositioner.setCanvas(pdfTemplate);
        pageAreaPositioner.setStartPageNumber(flattenerContext.getCurrentPageNumber());
        pageAreaPositioner.setStartAbsPageNumber(flattenerContext.getCurrentAbsPageNumber());
        pageAreas.add(pageAreaPositioner);

        //done with pageArea content, draw watermark
        addWatermark();
    }

    /**
     * Returns an instance of the current page area that is not yet contained in the given list.
     *
     * @param pageAreas existing page areas
     * @return new page area positioner
     */
    private SubFormPositioner ensurePageAreaNotRepeated(List<Positioner> pageAreas) {
        SubFormPositioner pageAreaPositioner;
        // The page set may keep the same current page area across pages. New instances are
        // requested until one that is not yet queued comes back, so no queued positioner gets a
        // second canvas.
        for (pageAreaPositioner = pageSet.getCurrentPageArea(); pageAreas.contains(pageAreaPositioner);
             pageAreaPositioner = pageSet.getNewInstanceOfCurrentPageArea()) {
            // empty
        }
        return pageAreaPositioner;
    }


    private void processBreak() {
        // Starts a new writer page sized to the current page area and imports the source page
        // underneath for the interactiveForms profile. It takes one from the area's instance
        // manager count, then builds the page-area subform and runs its scripts. With no current
        // page area, it only reopens the document if it was closed.
        if (!document.isOpen()) {
            document.open();
        }
        if (null != pageSet.getCurrentPageArea()) {
            document.setPageSize(pageSet.getCurrentPageArea().getPageSize());
            document.newPage();
            // Only while the new page number exists in the source PDF.
            if (isAddStaticContent() && writer.getCurrentPageNumber() <= reader.getNumberOfPages()) {
                addStaticPageContent();
            }
            JsInstanceManager instanceManager = pageSet.getInstanceManagerByTemplate(
                    pageSet.getCurrentPageArea().getTemplate()
            );
            if (null != instanceManager) {
                instanceManager.decCount();
            }
            //page's form should be built according to associated pageSet's page area template
            Positioner pageAreaPositioner =
                    (Positioner) flattenerContext.getFormBuilder()
                            .buildSubForm(
                                    pageSet.getCurrentPageArea().getTemplate(),
                                    pageSet.getCurrentPageArea().getData(),
                                    pageSet
                            );

            pageAreaPositioner.setStartPageNumber(flattenerContext.getCurrentPageNumber());
            pageAreaPositioner.setStartAbsPageNumber(flattenerContext.getCurrentAbsPageNumber());

            pageAreaPositioner.execEvent("initialize", null);
            pageAreaPositioner.execEvent("ready", null);
            pageAreaPositioner.execEvent("docReady", null);
            pageAreaPositioner.execValidate();
            if (null != extraEventList) {
                for (String event : extraEventList) {
                    pageAreaPositioner.execEvent(event, null);
                }
            }
        }
    }

    private void addStaticPageContent() {
        // Output page n takes source page n as its background.
        int currentPage = writer.getCurrentPageNumber();
        PdfImportedPage page = writer.getImportedPage(reader, currentPage);
        // The crop box becomes the bounding box, and the matrix moves its lower-left corner to the
        // origin; for a rotated page the rotation matrix replaces it, and that matrix also moves
        // the box to the origin.
        page.setBoundingBox(reader.getCropBox(currentPage));
        page.setMatrix(1, 0, 0, 1, -page.getBoundingBox().getLeft(), -page.getBoundingBox().getBottom());
        if (null == pageAnnotationsCopier) {
            pageAnnotationsCopier = new XFAPageAnnotationsCopier(writer, true);
        }
        // Taking the angle modulo 360 makes a rotation of 360 behave like 0.
        int rotationAngle = (page.getRotation() % 360);
        if (rotationAngle != 0) {
            double[] transformationMatrix = getRotationTransformationMatrix(rotationAngle, page.getBoundingBox());
            page.setMatrix(
                    (float) transformationMatrix[0], (float) transformationMatrix[1],
                    (float) transformationMatrix[2], (float) transformationMatrix[3],
                    (float) transformationMatrix[4], (float) transformationMatrix[5]);
        }
        writer.getDirectContent().addTemplate(page, 0, 0);
        // Annotations of the same source page are copied onto the output page; the copier is
        // created once and reused for every page.
        pageAnnotationsCopier.copySupportedAnnotations(reader, writer.getCurrentPageNumber());
    }


    private void addWatermark() throws IOException, DocumentException {
        // Draws half-transparent red diagonal text across the page, only for a trial license.
        // Example for a 595 by 842 page: the diagonal is about 1031, the font size about 103, and
        // the text is rotated by atan(842/595), about 54.7 degrees, then centered along the
        // diagonal.
        if (isTrialLicense()) {
            String text = "TRIAL VERSION";
            PdfContentByte canvas = writer.getDirectContent();
            // draw watermark
            canvas.saveState();

            Rectangle pageSize = writer.getPageSize();
            float textLine = (float) Math.sqrt(pageSize.getWidth() * pageSize.getWidth()
                    + pageSize.getHeight() * pageSize.getHeight());
            float fontSize = textLine / 10;
            float t = pageSize.getHeight() / pageSize.getWidth();
            canvas.concatCTM(AffineTransform.getRotateInstance((float) Math.atan(t)));

            canvas.beginText();

            PdfGState gs = new PdfGState();
            gs.setFillOpacity(0.5f);
            canvas.setGState(gs);

            canvas.setRGBColorFill(255, 0, 0);

            BaseFont bf = BaseFont.createFont("Helvetica-Bold", BaseFont.WINANSI, false);
            canvas.setFontAndSize(bf, fontSize);

            float textwidth = canvas.getEffectiveStringWidth(text, false);
            float asc = bf.getAscentPoint(text, fontSize);
            float desc = bf.getDescentPoint(text, fontSize);

            // Half of the leftover diagonal length centers the text along the line, and the ascent
            // and descent term centers it across the line.
            canvas.moveText((textLine - textwidth) / 2, -(asc + desc) / 2);

            canvas.showText(text);
            canvas.endText();

            canvas.restoreState();
        }
    }

    private void placeFormDom() {

        //draw the first page of form and forget after initializing layout
        pageSet.nextPageArea(null, null, 1);
        processBreak();
        formDomPositioner.execEvent("initialize", null);
        formDomPositioner.execCalculate();
        formDomPositioner.execEvent("ready", "$form");
        formDomPositioner.execEvent("docReady", null);
        formDomPositioner.execValidate();
        if (null != extraEventList) {
            for (String event : extraEventList) {
                formDomPositioner.execEvent(event, null);
            }
        }

        // Besides the flag, a template tag must be the form DOM's first child.
        if (applyFormState
                && formDom.getChildren().size() > 0
                && formDom.getChildren().get(0) instanceof XFATemplateTag) {
            // form state is applied only if the checksum matched or the check was skipped
            XFAFormStateApplier applier = new XFAFormStateApplier(formDomPositioner, formDom);
            applier.applyFormState();
        }

        formDomPositioner.place();
        flattenerContext.setValidateLayout(true);
        formDomPositioner.execEvent("ready", "$layout");
        flattenerContext.setValidateLayout(false);
        formDomPositioner.relayout(false);
    }

    private boolean isAddStaticContent() {
        // Static background pages are used only for the interactiveForms base profile, compared
        // without regard to case.
        return "interactiveForms".equalsIgnoreCase(flattenerContext.getBaseProfile());
    }

    private boolean isTrialLicense() {
        // Any error while reading the license info counts as not trial, so no watermark is drawn.
        try {
            return LicenseKey.getLoadedLicenseInfo(productName, false)
                    .getLicenseType() == LicenceTypeInfo.TRIAL;
        } catch (Exception e) {
            return false;
        }
    }

}

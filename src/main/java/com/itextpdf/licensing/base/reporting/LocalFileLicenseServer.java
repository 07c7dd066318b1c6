/*
 * Keeps a local-file license server that hands product usage to the base class for writing to
 * report files and keeps an in-memory tally of how many events were reported per license key,
 * product and event type. write persists a batch first and adds it to the tally only when writing
 * succeeded. getRemainingEvents answers limit requests by subtracting the tally from the requested
 * limits, so no remote call is made. calculateSequenceData turns the tally into sorted sequence
 * data under ALREADY_REPORTED_DATA_KEY, and each sequence reset, new file or continuation clears
 * the tally before the base class takes over.
 */
package com.itextpdf.licensing.base.reporting;

import com.itextpdf.licensing.base.reporting.serverstatus.LicenseServerHealthStatus;
import com.itextpdf.licensing.base.reporting.volume.ProductUsage;
import com.itextpdf.licensing.base.util.CollectionUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class LocalFileLicenseServer extends AbstractLocalFileServer<ProductUsage> implements ILicenseServer {

    public static final String ALREADY_REPORTED_DATA_KEY = "alreadyReportedData";

    public static final String DISCLAIMER = "Please note that the information collected by iText Volume Reporting Mechanism "
            + "is in human-readable form and available for inspection right in this file. The Volume Records contain timestamps and hashes "
            + "which do not contain meaningful information about the environment and are used purely for technical purposes. "
            + "Please refer to the SLA at https://vendor.example/legal";

    public static final String REPORT_FILE_PREFIX = "itext_volume_data_";

    public static final String REPORT_FILE_EXTENSION = "ulvd";

    /**
     * Lazily created shared instance; resetInstance sets it back to null so the next getInstance
     * builds a fresh server with an empty tally.
     */
    private static LocalFileLicenseServer instance;

    /**
     * Tally nested as license key, then product name, then event type, with an AtomicLong count
     * that grows with each successful write.
     */
    private final Map<String, Map<String, Map<String, AtomicLong>>> reportedEvents = new ConcurrentHashMap<>();

    /**
     * Only the first call constructs the server; later calls keep the existing tally and just
     * refresh its configuration through updateConfig.
     */
    static LocalFileLicenseServer getInstance() {
        if (instance == null) {
            instance = new LocalFileLicenseServer();
        } else {
            instance.updateConfig();
        }
        return instance;
    }

    private LocalFileLicenseServer() {
        super();
    }

    @Override
    public boolean write(List<ProductUsage> usageList) {
        // The tally follows the data written to the file: a failed write leaves the counts
        // unchanged, so remaining limits are not reduced for data that was never stored.
        boolean writingSucceed = super.writeData(usageList);
        if (writingSucceed) {
            updateReportedEvents(usageList);
        }
        return writingSucceed;
    }

    @Override
    public List<ProductLimitsResponse> getRemainingEvents(List<ProductLimitsRequest> requestList) {
        List<ProductLimitsResponse> responseList = new ArrayList<>(requestList.size());
        for (ProductLimitsRequest request : requestList) {
            // Falls back to an empty map when nothing was reported yet for this key and product,
            // so every requested limit comes back whole.
            Map<String, AtomicLong> events = getReportedEventsForProduct(request.getLicenseKey(), request.getProductName());
            Map<String, Long> eventsResponse = new LinkedHashMap<>();

            Map<String, Long> requestLimits = request.getLimits();
            for (Map.Entry<String, Long> entry : requestLimits.entrySet()) {
                String eventType = entry.getKey();
                // The "default" entry is not answered under its own name; it is applied below to
                // tallied event types the request does not name, e.g. limits {a:100, default:50}
                // with tally {a:30, b:10} give a:70 and b:40.
                if ("default".equals(eventType)) {
                    continue;
                }
                long reported = events.containsKey(eventType) ? events.get(eventType).get() : 0;
                // The result is not clamped, so it goes negative once more was reported than the
                // limit allows, e.g. limit 5 with 8 reported gives -3.
                eventsResponse.put(eventType, entry.getValue() - reported);
            }

            Long defaultLimit = requestLimits.get("default");
            // Without a default, tallied event types missing from the request are left out of the
            // response.
            if (defaultLimit != null) {
                for (Map.Entry<String, AtomicLong> entry : events.entrySet()) {
                    String eventType = entry.getKey();
                    if (!requestLimits.containsKey(eventType)) {
                        eventsResponse.put(eventType, defaultLimit - events.get(eventType).get());
                    }
                }
            }

            ProductLimitsResponse response = new ProductLimitsResponse(request.getLicenseKey(), request.getProductName(), eventsResponse);
            responseList.add(response);
        }

        return responseList;
    }

    @Override
    public LicenseServerHealthStatus healthCheck() {
        // Always reports healthy, since no remote server is involved.
        return LicenseServerHealthStatus.HEALTHY;
    }

    @Override
    protected String getDisclaimer() {
        return DISCLAIMER;
    }

    @Override
    protected String getReportFilePrefix() {
        return REPORT_FILE_PREFIX;
    }

    @Override
    protected String getReportFileExtension() {
        return REPORT_FILE_EXTENSION;
    }

    @Override
    void resetSequenceData() {
        // Clears the tally before the base class resets the sequence, so counts always start from
        // zero for the new sequence.
        clear();
        super.resetSequenceData();
    }

    @Override
    void setNewFileSequenceData() {
        clear();
        super.setNewFileSequenceData();
    }

    @Override
    void setContinueSequenceData(String sequenceId, int fileIndex, String prevHash, String lastFilePath) {
        // A continued sequence also starts with an empty tally here.
        clear();
        super.setContinueSequenceData(sequenceId, fileIndex, prevHash, lastFilePath);
    }

    @Override
    protected Map<String, Object> calculateSequenceData() {
        // TreeMaps give key-sorted output at every level, and each AtomicLong is read into a plain
        // Long so the result is a snapshot detached from later writes.
        Map<String, Map<String, Map<String, Long>>> copyReportedEvents = new TreeMap<>();
        for (Map.Entry<String, Map<String, Map<String, AtomicLong>>> licenseEntry : reportedEvents.entrySet()) {
            Map<String, Map<String, Long>> productsMap = new TreeMap<>();
            copyReportedEvents.put(licenseEntry.getKey(), productsMap);
            for (Map.Entry<String, Map<String, AtomicLong>> productEntry : licenseEntry.getValue().entrySet()) {
                Map<String, Long> eventsMap = new TreeMap<>();
                productsMap.put(productEntry.getKey(), eventsMap);
                for (Map.Entry<String, AtomicLong> eventsEntry : productEntry.getValue().entrySet()) {
                    eventsMap.put(eventsEntry.getKey(), eventsEntry.getValue().get());
                }
            }
        }

        // When nothing has been reported, null is returned and no sequence data is produced.
        if (copyReportedEvents.isEmpty()) {
            return null;
        }

        Map<String, Object> sequenceData = new TreeMap<>();
        sequenceData.put(ALREADY_REPORTED_DATA_KEY, copyReportedEvents);
        return sequenceData;
    }

    static void resetInstance() {
        instance = null;
    }

    private void clear() {
        // The field is final and assigned at construction, so it is null only if clear runs before
        // field initialization completes.
        if (reportedEvents != null) {
            reportedEvents.clear();
        }
    }

    // Map<eventType, reportedCount>
    private Map<String, AtomicLong> getReportedEventsForProduct(String licenseKey, String productName) {
        Map<String, Map<String, AtomicLong>> products = reportedEvents.get(licenseKey);
        Map<String, AtomicLong> events = null;
        if (products != null) {
            events = products.get(productName);
        }
        // Returns a shared empty map from CollectionUtil; callers only read it.
        if (events == null) {
            events = CollectionUtil.emptyMap();
        }
        return events;
    }

    /**
     * Creates the key and product maps on first use and adds each event count to the existing
     * counter, e.g. tally a:30 plus usage a:5 gives a:35; a new type starts at its first count.
     */
    private void updateReportedEvents(List<ProductUsage> usageList) {
        for (ProductUsage usage : usageList) {
            Map<String, Map<String, AtomicLong>> products = reportedEvents.get(usage.getLicenseKey());
            if (products == null) {
                products = new ConcurrentHashMap<>();
                reportedEvents.put(usage.getLicenseKey(), products);
            }

            Map<String, AtomicLong> events = products.get(usage.getProductName());
            if (events == null) {
                events = new ConcurrentHashMap<>();
                products.put(usage.getProductName(), events);
            }

            for (Map.Entry<String, Long> entry : usage.getEvents().entrySet()) {
                long longValue = entry.getValue();
                String eventType = entry.getKey();
                if (events.containsKey(eventType)) {
                    events.get(eventType).addAndGet(longValue);
                } else {
                    events.put(eventType, new AtomicLong(longValue));
                }
            }
        }
    }
}

/*
 * Caches the remaining event counts by product and event type that the license server returns,
 * guarded by the instance monitor because every public method is synchronized. A refresh builds
 * one request per loaded license that has volume limits and replaces the whole cache on success.
 * On failure the cache is kept and a back-off delay is set, and checks use the last known counts
 * until it ends. hasLeftLimit also passes the refresh result to the product's time-wrapper
 * strategy.
 */
package com.itextpdf.licensing.base.reporting;

import com.itextpdf.commons.utils.SystemUtil;
import com.itextpdf.licensing.base.LicenseFileService;
import com.itextpdf.licensing.base.licensefile.LicenseFile;
import com.itextpdf.licensing.base.licensefile.Limit;
import com.itextpdf.licensing.base.licensefile.LimitType;
import com.itextpdf.licensing.base.reporting.resultprocessor.TimeWrapperStrategiesProcessor;
import com.itextpdf.licensing.base.strategy.TimeWrapperStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Keeps the remaining events of the loaded products as the server gives them. They are obtained
 * again before each check; after a failed attempt the next one waits, the wait doubling from the
 * initial to the maximal wait time.
 */
public class LimitManager {
    private final ILicenseServer server;
    private final long initialWaitTime;
    private final long maxWaitTime;
    private final TimeWrapperStrategiesProcessor processor;

    /**
     * Remaining events by product and event type.
     */
    private final Map<String, Map<String, Long>> remainingEvents = new HashMap<>();
    /**
     * waitTime is zero after a success and holds the current back-off after failures;
     * nextUpdateTime is when a refresh is next due.
     */
    private long waitTime;
    private long nextUpdateTime;

    public LimitManager(ILicenseServer server, long initialWaitTime, long maxWaitTime,
            TimeWrapperStrategiesProcessor processor) {
        this.server = server;
        this.initialWaitTime = initialWaitTime;
        this.maxWaitTime = maxWaitTime;
        this.processor = processor;
    }

    public synchronized void forceUpdateRemainingEvents() {
        updateRemainingEvents();
    }

    public synchronized Map<String, Long> getRemainingEvents(LicenseFile licenseFile) {
        updateIfDue();
        Map<String, Long> events = remainingEvents.get(licenseFile.getProduct());
        // A copy is returned so callers cannot change the cache, and a product without counts
        // gives an empty map.
        return events == null ? new HashMap<String, Long>() : new HashMap<>(events);
    }

    /**
     * Tells whether events of the type are left. A failed update applies the type's strategy and
     * the last known counts are used; a type not counted yet has its whole limit left.
     */
    public synchronized boolean hasLeftLimit(LicenseFile licenseFile, String eventType) {
        String productName = licenseFile.getProduct();
        // After a success nextUpdateTime is the time of that success, so the next call refreshes
        // again; the strategy hears only of a refresh made by this call.
        if (SystemUtil.getRelativeTimeMillis() >= nextUpdateTime) {
            boolean updated = updateRemainingEvents();
            TimeWrapperStrategy strategy = processor.extractStrategy(productName, eventType);
            if (strategy != null) {
                if (updated) {
                    strategy.onSuccess();
                } else {
                    strategy.onFailure();
                }
                strategy.onProcessing();
            }
        }
        Map<String, Long> events = remainingEvents.get(productName);
        Long left = events == null ? null : events.get(eventType);
        // When the server gave no count for the type, the license limit's value is used instead; a
        // null result, from no limit or no value, counts as allowed.
        if (left == null) {
            Limit limit = ReportingHandler.getLimitFromLicenseFile(licenseFile, eventType);
            left = limit == null ? null : limit.getValue();
        }
        return left == null || left > 0;
    }

    private void updateIfDue() {
        if (SystemUtil.getRelativeTimeMillis() >= nextUpdateTime) {
            updateRemainingEvents();
        }
    }

    private boolean updateRemainingEvents() {
        List<ProductLimitsRequest> requests = new ArrayList<>();
        for (LicenseFile licenseFile : LicenseFileService.getLicenseFiles()) {
            Map<String, Long> limits = new HashMap<>();
            if (licenseFile.getLimits() != null) {
                for (Map.Entry<String, Limit> entry : licenseFile.getLimits().entrySet()) {
                    // Only volume limits that have a value are asked about, and a license without
                    // any gets no request.
                    if (LimitType.volume == entry.getValue().getLimitType() && entry.getValue().getValue() != null) {
                        limits.put(entry.getKey(), entry.getValue().getValue());
                    }
                }
            }
            if (!limits.isEmpty()) {
                requests.add(new ProductLimitsRequest(licenseFile.getKey(), licenseFile.getProduct(), limits));
            }
        }
        List<ProductLimitsResponse> responses = null;
        try {
            responses = server.getRemainingEvents(requests);
        } catch (Exception e) {
            LoggerFactory.getLogger(LimitManager.class).error(e.getMessage());
        }
        long now = SystemUtil.getRelativeTimeMillis();
        if (responses == null) {
            // The back-off doubles up to the maximum: with an initial 1000 and a maximum of 5000,
            // successive failures wait 1000, 2000, 4000, 5000 and 5000 ms.
            waitTime = waitTime == 0 ? initialWaitTime : Math.min(waitTime * 2, maxWaitTime);
            nextUpdateTime = now + waitTime;
            return false;
        }
        waitTime = 0;
        nextUpdateTime = now;
        // The cache is rebuilt from the reply alone, so a product missing from it falls back to
        // its license limit in hasLeftLimit.
        remainingEvents.clear();
        for (ProductLimitsResponse response : responses) {
            remainingEvents.put(response.getProductName(), new HashMap<>(response.getEvents()));
        }
        return true;
    }
}

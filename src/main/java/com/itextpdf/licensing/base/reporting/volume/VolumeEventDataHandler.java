package com.itextpdf.licensing.base.reporting.volume;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.licensing.base.reporting.ILicenseServer;
import com.itextpdf.licensing.base.reporting.resultprocessor.EventTypeMapperProcessor;
import com.itextpdf.licensing.base.strategy.IStrategy;

import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Collects confirmed events and writes them, aggregated, to the license server. A failed write
 * keeps the data for the next attempt, applies the reporting strategies of the event types and
 * doubles the wait before the next timed attempt, up to the maximal wait.
 */
public class VolumeEventDataHandler {
    private final VolumeDataCacheComparatorBased cache;
    private final VolumeDataFactory factory;
    private final long initialWaitTime;
    private final long maxWaitTime;
    private final ILicenseServer server;
    private final EventTypeMapperProcessor processor;
    private volatile long waitTime;

    public VolumeEventDataHandler(VolumeDataCacheComparatorBased cache, VolumeDataFactory factory,
            long initialWaitTime, long maxWaitTime, ILicenseServer server, EventTypeMapperProcessor processor) {
        this.cache = cache;
        this.factory = factory;
        this.initialWaitTime = initialWaitTime;
        this.maxWaitTime = maxWaitTime;
        this.server = server;
        this.processor = processor;
        this.waitTime = initialWaitTime;
    }

    public void register(AbstractProductProcessITextEvent event) {
        cache.put(factory.create(event));
    }

    /**
     * Writes the collected data before a limit check when some of it is of the checked type, so the
     * server's counts include it.
     */
    public void checkEvent(String productName, String eventType) {
        if (cache.contains(productName, eventType)) {
            tryProcessNext();
        }
    }

    public long getWaitTime() {
        return waitTime;
    }

    /**
     * Writes the collected data and tells whether that succeeded.
     */
    public synchronized boolean tryProcessNext() {
        List<VolumeData> data = cache.retrieveAll();
        if (data.isEmpty()) {
            return true;
        }
        boolean written;
        try {
            written = server.write(VolumeDataAggregator.aggregateVolumeEvents(data));
        } catch (Exception e) {
            LoggerFactory.getLogger(VolumeEventDataHandler.class).error(e.getMessage());
            written = false;
        }
        if (!written) {
            cache.putAll(data);
        }
        waitTime = written ? initialWaitTime : Math.min(waitTime * 2, maxWaitTime);
        for (VolumeData item : data) {
            IStrategy strategy = processor.extractStrategy(item.getProductName(), item.getEventType());
            if (strategy != null) {
                if (written) {
                    strategy.onSuccess();
                } else {
                    strategy.onFailure();
                }
                strategy.onProcessing();
            }
        }
        return written;
    }

    /**
     * Writes what is left, at shutdown or when the handler is replaced; failures are only logged.
     */
    public void tryProcessRest() {
        try {
            tryProcessNext();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(VolumeEventDataHandler.class).error(e.getMessage());
        }
    }
}

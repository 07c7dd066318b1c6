/*
 * Receives events from the shared EventManager and adds statistics events into aggregators grouped
 * by license key and module name, then by statistic name. register subscribes the singleton and
 * arms the shutdown hook and timed processing in StatisticsEventHandlerUtil. onEvent drops events
 * whose product has no license file or has statistics reporting turned off, then aggregates the
 * rest while holding the lock. copyAndClearStatisticsAggregators drains the store and
 * mergeStatisticsAggregators adds data into it. Every change to the store after construction
 * happens under that same lock, and reset undoes the registration and empties the store.
 */
package com.itextpdf.licensing.base.statistics;

import com.itextpdf.commons.actions.AbstractStatisticsAggregator;
import com.itextpdf.commons.actions.AbstractStatisticsEvent;
import com.itextpdf.commons.actions.EventManager;
import com.itextpdf.commons.actions.IEvent;
import com.itextpdf.commons.actions.IEventHandler;
import com.itextpdf.commons.utils.MapUtil;
import com.itextpdf.licensing.base.LicenseFileService;
import com.itextpdf.licensing.base.LicenseKeyProductData;
import com.itextpdf.licensing.base.licensefile.LicenseFile;
import com.itextpdf.licensing.base.reporting.LicenseKeyReportingConfigurer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The event handler which performs data aggregation.
 * It aggregates the data from such events into a structure of aggregation
 * and also performs processing of the data if necessary.
 * This class is implemented as a singleton.
 */
public final class StatisticsEventHandler implements IEventHandler {
    private static final StatisticsEventHandler INSTANCE = new StatisticsEventHandler();

    private final Object lock = new Object();
    /**
     * The outer key joins a license key with a module name, and events of the licensing module
     * itself use a null license key. Inner maps keep statistic names in insertion order.
     */
    private Map<AggregatorIdentifier, Map<String, AbstractStatisticsAggregator>> statisticsAggregators;

    private StatisticsEventHandler() {
        statisticsAggregators = new LinkedHashMap<>();
    }

    /**
     * reset reverses each of these three steps.
     */
    public static void register() {
        EventManager.getInstance().register(INSTANCE);
        StatisticsEventHandlerUtil.registerProcessAllShutdownHook();
        StatisticsEventHandlerUtil.registerTimedProcessing();
    }

    @Override
    public void onEvent(IEvent event) {
        // Any other kind of event is ignored.
        if (!(event instanceof AbstractStatisticsEvent)) {
            return;
        }

        AbstractStatisticsEvent statisticsEvent = (AbstractStatisticsEvent) event;
        String productName = statisticsEvent.getProductName();
        String licenseKey = null;

        // Events of the licensing module itself are aggregated if any loaded license file has statistics enabled
        if (LicenseKeyProductData.getInstance().getProductName().equals(productName)) {
            List<LicenseFile> licenseFiles = LicenseFileService.getLicenseFiles();
            if (!licenseFiles.stream().anyMatch(file -> LicenseKeyReportingConfigurer
                    .isStatisticsEnabledForProduct(file.getProduct()))) {
                return;
            }
        } else {
            // Events of any other product are dropped when no license file covers that product or
            // its statistics are disabled. Otherwise they are stored under that file's key.
            LicenseFile licenseFile = LicenseFileService.getLicenseFileForProduct(productName);
            if (licenseFile == null
                    || !LicenseKeyReportingConfigurer.isStatisticsEnabledForProduct(productName)) {
                return;
            }

            licenseKey = licenseFile.getKey();
        }
        aggregateDataFromStatisticsEvent(statisticsEvent, licenseKey, productName);
    }

    static StatisticsEventHandler getInstance() {
        return INSTANCE;
    }

    static void reset() {
        EventManager.getInstance().unregister(INSTANCE);
        StatisticsEventHandlerUtil.disableShutdownHooks();
        StatisticsEventHandlerUtil.disableTimedProcessing();
        // Clearing under the lock stops it from interleaving with an aggregation that is in
        // progress.
        synchronized (INSTANCE.lock) {
            INSTANCE.statisticsAggregators.clear();
        }
    }

    Map<AggregatorIdentifier, Map<String, AbstractStatisticsAggregator>> getStatisticsAggregators() {
        // This is a read-only view of the live map rather than a snapshot, so it shows later
        // changes.
        return Collections.unmodifiableMap(statisticsAggregators);
    }

    // Returns aggregated data and clears the internal storage field
    Map<AggregatorIdentifier, Map<String, AbstractStatisticsAggregator>> copyAndClearStatisticsAggregators() {
        Map<AggregatorIdentifier, Map<String, AbstractStatisticsAggregator>> statisticsAggregatorsCopy;
        synchronized (lock) {
            // The copy and the clear happen in one locked step, so no event is lost between them.
            // The inner maps move to the copy, and the handler keeps no reference to them.
            statisticsAggregatorsCopy = new LinkedHashMap<>(statisticsAggregators);
            statisticsAggregators.clear();
        }
        return statisticsAggregatorsCopy;
    }

    // Merges given aggregated data with the internal storage field.
    // Same aggregator classes are expected to be used.
    void mergeStatisticsAggregators(Map<AggregatorIdentifier,
            Map<String, AbstractStatisticsAggregator>> source) {
        synchronized (lock) {
            // The lambdas decide what happens to identifiers that appear in both maps. Their inner
            // maps are combined, and two aggregators for the same statistic name are merged into
            // the one already stored, which is then kept.
            MapUtil.merge(statisticsAggregators, source, (map1, map2) -> {
                MapUtil.merge(map1, map2, (aggregator1, aggregator2) -> {
                    aggregator1.merge(aggregator2);
                    return aggregator1;
                });
                return map1;
            });
        }
    }

    private void aggregateDataFromStatisticsEvent(AbstractStatisticsEvent statisticsEvent,
                                                  String licenseKey,
                                                  String moduleName) {
        // The names come from the event alone, so they are read before the lock is taken.
        List<String> statisticsNames = statisticsEvent.getStatisticsNames();
        synchronized (lock) {
            AggregatorIdentifier identifier = new AggregatorIdentifier(licenseKey, moduleName);
            Map<String, AbstractStatisticsAggregator> aggregators =
                    statisticsAggregators.get(identifier);
            if (aggregators == null) {
                aggregators = new LinkedHashMap<>();
                statisticsAggregators.put(identifier, aggregators);
            }
            for (String statisticsName : statisticsNames) {
                AbstractStatisticsAggregator aggregator = aggregators.get(statisticsName);
                if (aggregator == null) {
                    // The event creates the aggregator for each name. A null result skips that
                    // statistic, and nothing is stored for it.
                    aggregator = statisticsEvent.createStatisticsAggregatorFromName(statisticsName);
                    if (aggregator == null) {
                        continue;
                    }
                    aggregators.put(statisticsName, aggregator);
                }
                aggregator.aggregate(statisticsEvent);
            }
        }
    }

    /**
     * equals and hashCode compare both fields with Objects.equals and Objects.hash, so a null
     * license key works as part of a map key.
     */
    static class AggregatorIdentifier {
        private final String licenseKey;
        private final String moduleName;

        public AggregatorIdentifier(String licenseKey, String moduleName) {
            this.licenseKey = licenseKey;
            this.moduleName = moduleName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AggregatorIdentifier that = (AggregatorIdentifier) o;
            return Objects.equals(licenseKey, that.licenseKey) && Objects.equals(moduleName, that.moduleName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(licenseKey, moduleName);
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public String getModuleName() {
            return moduleName;
        }
    }
}

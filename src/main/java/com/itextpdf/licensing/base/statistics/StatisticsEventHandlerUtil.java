/*
 * Drives the writing of the statistics gathered by the singleton handler: a daemon timer every ten
 * minutes and an optional shutdown hook both call processAll. All state is static and every method
 * synchronizes on the class, so a timed run and the hook never write at the same time. processAll
 * drains the handler's aggregators, turns those of each identifier into one StatisticsData mapping
 * names to aggregations, and writes them through the one kept server; if that fails, the drained
 * aggregators are merged back for the next run.
 */
package com.itextpdf.licensing.base.statistics;

import com.itextpdf.commons.actions.AbstractStatisticsAggregator;
import com.itextpdf.licensing.base.reporting.AbstractLocalFileServer;
import com.itextpdf.licensing.base.statistics.StatisticsEventHandler.AggregatorIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.LoggerFactory;

/**
 * Processes the aggregated statistics on a timer and at shutdown: they are written to the local
 * report directory, and merged back into the handler when that fails.
 */
final class StatisticsEventHandlerUtil {
    /**
     * Ten minutes in milliseconds, 10 * 60 * 1000 = 600000, used as both the first delay and the
     * period.
     */
    static final long PROCESSING_PERIOD = 10 * 60 * 1000L;

    private static Thread shutdownHook;
    private static Timer timer;
    /**
     * Created by the first processAll that has data and reused afterwards, so later runs write
     * through the same instance.
     */
    private static LocalFileStatisticsServer server;

    private StatisticsEventHandlerUtil() {
    }

    static synchronized void registerProcessAllShutdownHook() {
        if (shutdownHook == null) {
            shutdownHook = new Thread(StatisticsEventHandlerUtil::processAll);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }

    static synchronized void disableShutdownHooks() {
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException e) {
                // Shutdown has begun, the hook runs anyway.
            }
            // Cleared so that a later registerProcessAllShutdownHook can add a hook again.
            shutdownHook = null;
        }
    }

    static synchronized void registerTimedProcessing() {
        if (timer == null) {
            timer = new Timer(true);
            // Timer.schedule with a period is fixed-delay, so a run that starts late pushes the
            // later runs back by the same amount.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    processAll();
                }
            }, PROCESSING_PERIOD, PROCESSING_PERIOD);
        }
    }

    static synchronized void disableTimedProcessing() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot take new tasks, so the field is cleared and
            // registerTimedProcessing creates a new one.
            timer = null;
        }
    }

    /**
     * Writes the aggregated statistics and tells whether that succeeded. One server is kept, so the
     * hash chain of its files stays whole and full files rotate.
     */
    static synchronized boolean processAll() {
        StatisticsEventHandler handler = StatisticsEventHandler.getInstance();
        Map<AggregatorIdentifier, Map<String, AbstractStatisticsAggregator>> aggregators =
                handler.copyAndClearStatisticsAggregators();
        // With nothing gathered there is nothing to write; this counts as success and creates no
        // server.
        if (aggregators.isEmpty()) {
            return true;
        }
        List<StatisticsData> data = new ArrayList<>();
        for (Map.Entry<AggregatorIdentifier, Map<String, AbstractStatisticsAggregator>> entry : aggregators.entrySet()) {
            Map<String, Object> statistics = new LinkedHashMap<>();
            for (Map.Entry<String, AbstractStatisticsAggregator> aggregator : entry.getValue().entrySet()) {
                statistics.put(aggregator.getKey(), aggregator.getValue().retrieveAggregation());
            }
            data.add(new StatisticsData(entry.getKey().getLicenseKey(), entry.getKey().getModuleName(), statistics));
        }
        // Starts false, so an exception while creating or reconfiguring the server, or while
        // writing, counts as a failure.
        boolean written = false;
        try {
            // The first call creates the server; later calls have it run updateConfig and keep the
            // same instance.
            server = server == null ? new LocalFileStatisticsServer() : server.reconfigure();
            written = server.writeData(data);
        } catch (Exception e) {
            LoggerFactory.getLogger(StatisticsEventHandlerUtil.class).error(e.getMessage());
        }
        if (!written) {
            // Returns the drained aggregators to the handler, so the next timed run or the hook
            // tries them again.
            handler.mergeStatisticsAggregators(aggregators);
        }
        return written;
    }

    /**
     * Statistics of one product under one license key, as written.
     */
    record StatisticsData(String licenseKey, String productName, Map<String, Object> statistics) {
    }

    /**
     * Writes statistics into the local report directory, in files of their own.
     */
    static final class LocalFileStatisticsServer extends AbstractLocalFileServer<StatisticsData> {
        static final String REPORT_FILE_PREFIX = "itext_statistics_data_";
        static final String REPORT_FILE_EXTENSION = "ulsd";

        LocalFileStatisticsServer reconfigure() {
            updateConfig();
            return this;
        }

        @Override
        protected String getDisclaimer() {
            return "Please note that the statistics collected here are in human-readable form and available "
                    + "for inspection right in this file.";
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
        protected Map<String, Object> calculateSequenceData() {
            // Statistics files carry no sequence data; null is returned for it.
            return null;
        }
    }
}

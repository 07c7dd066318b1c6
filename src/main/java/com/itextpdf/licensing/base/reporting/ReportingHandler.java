/*
 * Coordinates event reporting and limit checking for every product that has a license file, as a
 * single shared handler. updateReportingForProduct turns the license limits into per-event
 * strategies and either registers them in three processors or unloads the product. Registration
 * lazily builds a ServerConnector that pairs a VolumeEventDataHandler, which collects reported
 * events for the license server, with a LimitManager, which obtains remaining limits. reportEvent
 * and checkEvent go through that connector, and when no reporting or limit strategies remain the
 * connector is flushed and dropped. Most updates to the processors and the connector happen under
 * syncLock.
 */
package com.itextpdf.licensing.base.reporting;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.commons.actions.confirmations.ConfirmEvent;
import com.itextpdf.commons.utils.MapUtil;
import com.itextpdf.commons.utils.MessageFormatUtil;
import com.itextpdf.licensing.base.LicenseFileService;
import com.itextpdf.licensing.base.exceptions.LicenseKeyException;
import com.itextpdf.licensing.base.licensefile.LicenseFile;
import com.itextpdf.licensing.base.licensefile.Limit;
import com.itextpdf.licensing.base.licensefile.LimitType;
import com.itextpdf.licensing.base.reporting.resultprocessor.EventTypeMapperProcessor;
import com.itextpdf.licensing.base.reporting.resultprocessor.ExceededStrategiesProcessor;
import com.itextpdf.licensing.base.reporting.resultprocessor.TimeWrapperStrategiesProcessor;
import com.itextpdf.licensing.base.reporting.volume.VolumeDataCacheComparatorBased;
import com.itextpdf.licensing.base.reporting.volume.VolumeDataFactory;
import com.itextpdf.licensing.base.reporting.volume.VolumeEventDataHandler;
import com.itextpdf.licensing.base.reporting.volume.VolumeEventDataHandlerUtil;
import com.itextpdf.licensing.base.strategy.IStrategy;
import com.itextpdf.licensing.base.strategy.StrategyFactory;
import com.itextpdf.licensing.base.strategy.TimeWrapperStrategy;
import com.itextpdf.licensing.base.util.ReportedEventsSet;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReportingHandler implements IReportingHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportingHandler.class);

    private static final ReportingHandler INSTANCE = new ReportingHandler();

    /**
     * Initial and maximum wait periods in milliseconds (10 s and 5 min) passed to each new
     * VolumeEventDataHandler.
     */
    private static final long INITIAL_WAIT_TIME_FOR_REPORTING = 10 * 1000L;
    private static final long MAX_WAIT_TIME_FOR_REPORTING = 5 * 60L * 1000L;

    /**
     * Initial and maximum wait periods in milliseconds (30 s and 5 min) passed to each new
     * LimitManager.
     */
    private static final long INITIAL_LEFT_LIMITS_OBTAINING_WAIT_TIME = 30 * 1000L;
    private static final long MAX_LEFT_LIMITS_OBTAINING_WAIT_TIME = 5 * 60L * 1000L;

    /**
     * exceededProcessor feeds checkEvent; reportingProcessor is given to the volume handler and
     * consulted by isReportableEvent; limitProcessor is given to the LimitManager. Only the last
     * two decide whether the connector is torn down.
     */
    private final ExceededStrategiesProcessor exceededProcessor = new ExceededStrategiesProcessor();
    private final EventTypeMapperProcessor reportingProcessor = new EventTypeMapperProcessor();
    private final TimeWrapperStrategiesProcessor limitProcessor = new TimeWrapperStrategiesProcessor();

    /**
     * Remembers confirmed events already registered so the same ConfirmEvent is counted at most
     * once.
     */
    private final ReportedEventsSet reportedEvents = new ReportedEventsSet();

    private final Object syncLock = new Object();

    /**
     * Null until the first product registers strategies and again after
     * cleanupIfNothingRegisteredLeft; replaced as a whole in updateRemoteHandlers.
     */
    private ServerConnector serverConnector;

    private ReportingHandler() {
    }

    static ReportingHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateReportingForProduct(String productName) {
        LicenseFile licenseFile = LicenseFileService.getLicenseFileForProduct(productName);
        // A product without a license file loses all its strategies.
        if (licenseFile == null) {
            unloadLicenseFileForProduct(productName);
            return;
        }
        Map<String, IStrategy> tempUnavailabilityReporting = new HashMap<String, IStrategy>();
        Map<String, TimeWrapperStrategy> tempUnavailabilityLimit = new HashMap<String, TimeWrapperStrategy>();
        Map<String, IStrategy> tempExceeded = new HashMap<String, IStrategy>();

        String product = licenseFile.getProduct();

        boolean hasDefaultUnavailabilityStrategy = false;
        Limit defaultLimit = null;

        for (final Map.Entry<String, Limit> entry : licenseFile.getLimits().entrySet()) {
            Limit limit = entry.getValue();
            String eventType = entry.getKey();
            // Strategies are built for every entry, but those for "default" are discarded; only
            // the default Limit itself is kept and handed to the processors.
            IStrategy exceededStrategy = StrategyFactory.createLimitExceededStrategy(limit, product, eventType);
            IStrategy unavailabilityStrategyReporting = StrategyFactory.createEventReportingUnavailabilityStrategy(limit, product, eventType);
            TimeWrapperStrategy unavailabilityStrategyLimit =
                    new TimeWrapperStrategy(
                            StrategyFactory.createLimitUpdatingUnavailabilityStrategy(limit, product, eventType));
            if ("default".equals(eventType)) {
                defaultLimit = limit;
                hasDefaultUnavailabilityStrategy = defaultLimit != null && Boolean.TRUE.equals(defaultLimit.getSendEvents());
            } else {
                MapUtil.putIfNotNull(tempExceeded, eventType, exceededStrategy);
                MapUtil.putIfNotNull(tempUnavailabilityReporting, eventType, unavailabilityStrategyReporting);
                MapUtil.putIfNotNull(tempUnavailabilityLimit, eventType, unavailabilityStrategyLimit);
            }
        }

        // Nothing to report or to limit, and the default limit sends no events: the product is unloaded.
        if ((tempUnavailabilityReporting.isEmpty() || tempUnavailabilityLimit.isEmpty())
                && !hasDefaultUnavailabilityStrategy) {
            // Example: a license with only a "default" limit whose sendEvents is true leaves both
            // maps empty but still registers the product, since the default flag rescues it.
            unloadLicenseFileForProduct(productName);
        } else {
            synchronizedFieldsUpdate(licenseFile, tempUnavailabilityReporting, defaultLimit,
                    tempUnavailabilityLimit, tempExceeded);
        }
    }

    @Override
    public void updateReportingConfig() {
        // Without a connector there is nothing to refresh; one is created only when a product
        // registers.
        if (serverConnector == null) {
            return;
        }

        synchronized (syncLock) {
            // Builds a connector against the currently configured license server and swaps it in;
            // the old one is flushed and stopped.
            ServerConnector newHandlers = createRemoteHandlers();
            updateRemoteHandlers(newHandlers);
        }
    }

    @Override
    public void reportEvent(ConfirmEvent event) {
        synchronized (syncLock) {
            AbstractProductProcessITextEvent confirmedEvent = event.getConfirmedEvent();
            // The event must be new to reportedEvents and reportable; isReportableEvent returns
            // false when serverConnector is null, so register below always has a connector.
            if (!reportedEvents.containsEvent(event) &&
                    isReportableEvent(confirmedEvent.getProductName(), confirmedEvent.getEventType())) {
                serverConnector.register(confirmedEvent);
                reportedEvents.putEvent(event);
            }
        }
    }

    @Override
    public void checkEvent(String productName, String eventType) {
        synchronized (syncLock) {
            LicenseFile licenseFile = LicenseFileService.getLicenseFileForProduct(productName);
            if (licenseFile == null) {
                return;
            }

            // Throws for forbidden or unresolvable limits; unlimited types or types with
            // checkLimits set to FALSE skip all further checks.
            if (isEventLimitCheckRedundant(licenseFile, eventType)) {
                return;
            }

            if (serverConnector == null) {
                return;
            }
            // The volume handler sees the check before the exceeded strategy runs.
            serverConnector.checkEvent(productName, eventType);

            IStrategy strategy = exceededProcessor.extractStrategy(productName, eventType);
            if (strategy == null) {
                return;
            }

            // Exactly one of onSuccess or onFailure runs, depending on whether the LimitManager
            // still sees budget, and onProcessing always follows.
            if (serverConnector.hasLeftLimit(licenseFile, eventType)) {
                strategy.onSuccess();
            } else {
                strategy.onFailure();
            }

            strategy.onProcessing();
        }
    }

    @Override
    public Map<String, Long> getRemainingEvents(LicenseFile licenseFile) {
        // Not under syncLock; with no connector an empty map is returned rather than null.
        LimitManager limitManager = serverConnector == null ? null : serverConnector.getLimitHandler();
        if (limitManager == null) {
            return new HashMap<String, Long>();
        }
        return limitManager.getRemainingEvents(licenseFile);
    }

    private void unloadLicenseFileForProduct(String productName) {
        synchronized (syncLock) {
            // Strategies are removed from all three processors before deciding whether the
            // connector is still needed.
            reportingProcessor.removeStrategies(productName);
            limitProcessor.removeStrategies(productName);
            exceededProcessor.removeStrategies(productName);

            cleanupIfNothingRegisteredLeft();
        }
    }

    private void cleanupIfNothingRegisteredLeft() {
        // Exceeded strategies alone do not keep the connector alive.
        if (reportingProcessor.isEmpty() &&
                limitProcessor.isEmpty()) {
            ServerConnector toDestroy = serverConnector;
            serverConnector = null;

            // The connector field is cleared first, so nothing new is routed to the handler while
            // it flushes.
            destroyRemoteHandlers(toDestroy);

            // Passing null clears the license reporting data set in synchronizedFieldsUpdate.
            LicenseKeyReportingConfigurer.updateLicenseData(null);
        }
    }

    private boolean isReportableEvent(String productName, String eventType) {
        LicenseFile licenseFile = LicenseFileService.getLicenseFileForProduct(productName);
        if (licenseFile == null) {
            return false;
        }
        // Falls back to the "default" limit when the event type has no own entry.
        Limit limit = getLimitFromLicenseFile(licenseFile, eventType);
        boolean isReportableEvent = limit != null && limit.getSendEvents();

        // A type whose limit sends events but has no reporting strategy or no connector is logged
        // as an error and not reported.
        if (isReportableEvent && (!reportingProcessor.isProcessable(productName, eventType) || serverConnector == null)) {
            LOGGER.error("Missing entities to report the specified event");
            return false;
        }

        return isReportableEvent;
    }

    private void synchronizedFieldsUpdate(LicenseFile licenseFile,
            Map<String, IStrategy> tempUnavailabilityReport,
            Limit defaultLimit,
            Map<String, TimeWrapperStrategy> tempUnavailabilityLimit,
            Map<String, IStrategy> tempExceeded) {
        synchronized (syncLock) {
            // License reporting data is set before the connector is created, so a new connector
            // starts from it.
            LicenseKeyReportingConfigurer.updateLicenseData(licenseFile.getEventReporting());

            try {
                String productName = licenseFile.getProduct();
                // Order matters: exceeded strategies first, then the connector is created and its
                // remaining limits refreshed, and only then reporting and limit strategies are
                // registered.
                exceededProcessor.putAllStrategiesWithDefaultLimit(productName, defaultLimit, tempExceeded);

                initializeRemoteHandlers();
                serverConnector.forceUpdateRemainingEvents();

                reportingProcessor.putAllStrategiesWithDefaultLimit(productName, defaultLimit, tempUnavailabilityReport);
                limitProcessor.putAllStrategiesWithDefaultLimit(productName, defaultLimit, tempUnavailabilityLimit);
            } catch (Exception e) {
                // On any failure the connector is dropped only if no other product still has
                // reporting or limit strategies, and the exception is rethrown unchanged.
                cleanupIfNothingRegisteredLeft();
                throw e;
            }
        }
    }

    private void initializeRemoteHandlers() {
        // An existing connector is reused, so registering another product does not restart the
        // handlers.
        if (serverConnector == null) {
            ServerConnector handlers = createRemoteHandlers();
            updateRemoteHandlers(handlers);
        }
    }

    private void updateRemoteHandlers(ServerConnector newHandlers) {
        if (newHandlers == null) {
            return;
        }

        ServerConnector toDestroy = serverConnector;

        // The new handler gets its shutdown hook and timed processing before it becomes current;
        // the old one is destroyed only after the swap.
        VolumeEventDataHandlerUtil.registerProcessAllShutdownHook(newHandlers.getVolumeDataHandler());
        VolumeEventDataHandlerUtil.registerTimedProcessing(newHandlers.getVolumeDataHandler());

        this.serverConnector = newHandlers;

        destroyRemoteHandlers(toDestroy);
    }

    private void destroyRemoteHandlers(ServerConnector toDestroy) {
        if (toDestroy != null) {
            // Hooks and timed processing are disabled first so the old handler is not triggered
            // again, then tryProcessRest flushes what it still holds.
            VolumeEventDataHandlerUtil.disableShutdownHooks(toDestroy.getVolumeDataHandler());
            VolumeEventDataHandlerUtil.disableTimedProcessing(toDestroy.getVolumeDataHandler());
            toDestroy.getVolumeDataHandler().tryProcessRest();
        }
    }

    private ServerConnector createRemoteHandlers() {
        // The volume handler and LimitManager share one server instance obtained from the
        // configured factory, and the cache orders entries with BiggerCountComparator.
        VolumeDataCacheComparatorBased cache = new VolumeDataCacheComparatorBased(new VolumeEventDataHandlerUtil.BiggerCountComparator());
        ILicenseServer server = LicenseServerFactoryKeeper.getLicenseServerFactory().obtainConfiguredLicenseServer();
        VolumeDataFactory factory = new VolumeDataFactory();
        VolumeEventDataHandler volumeDataHandler = new VolumeEventDataHandler(cache, factory, INITIAL_WAIT_TIME_FOR_REPORTING, MAX_WAIT_TIME_FOR_REPORTING, server, reportingProcessor);
        LimitManager limitManager =
                new LimitManager(server, INITIAL_LEFT_LIMITS_OBTAINING_WAIT_TIME, MAX_LEFT_LIMITS_OBTAINING_WAIT_TIME, limitProcessor);

        return new ServerConnector(volumeDataHandler, limitManager);
    }

    private boolean isEventLimitCheckRedundant(LicenseFile licenseFile, String eventType) {
        Limit limit = getLimitFromLicenseFile(licenseFile, eventType);

        // A missing limit is treated as forbidden.
        if (limit == null || LimitType.forbidden == limit.getLimitType()) {
            // A missing limit is handled like LimitType.forbidden and reported with the product
            // name from the license.
            throw new LicenseKeyException(MessageFormatUtil.format("Event with type \"{0}\" for product \"{1}\" is forbidden.", eventType, licenseFile.getProduct()));
        }
        // Only an explicit FALSE for checkLimits skips the check; null still checks.
        return LimitType.unlimited == limit.getLimitType() || Boolean.FALSE.equals(limit.getCheckLimits());
    }

    /**
     * Returns null when the license or its limits map is null, or when neither the event type nor
     * "default" has an entry.
     */
    static Limit getLimitFromLicenseFile(LicenseFile licenseFile, String eventType) {
        if (licenseFile == null || licenseFile.getLimits() == null) {
            return null;
        }

        Limit limit = licenseFile.getLimits().get(eventType);

        if (limit == null) {
            limit = licenseFile.getLimits().get("default");
        }
        return limit;
    }

    /**
     * Bundles the volume handler and LimitManager so they are created, swapped and destroyed
     * together; every method simply delegates to one of them.
     */
    private static class ServerConnector {
        private final VolumeEventDataHandler volumeDataHandler;
        private final LimitManager limitManager;

        ServerConnector(VolumeEventDataHandler volumeDataHandler, LimitManager limitManager) {
            this.volumeDataHandler = volumeDataHandler;
            this.limitManager = limitManager;
        }

        VolumeEventDataHandler getVolumeDataHandler() {
            return volumeDataHandler;
        }

        LimitManager getLimitHandler() {
            return limitManager;
        }

        void register(AbstractProductProcessITextEvent event) {
            volumeDataHandler.register(event);
        }

        void checkEvent(String productName, String eventType) {
            volumeDataHandler.checkEvent(productName, eventType);
        }

        boolean hasLeftLimit(LicenseFile licenseFile, String eventType) {
            return limitManager.hasLeftLimit(licenseFile, eventType);
        }

        void forceUpdateRemainingEvents() {
            limitManager.forceUpdateRemainingEvents();
        }
    }
}

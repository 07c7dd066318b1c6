/*
 * Base for license configuration events. It seals the inherited doAction so that every subclass's
 * doSynchronizedAction runs under one shared lock. It also offers helpers that return the
 * reporting handler and the registered processors, narrowed to the license-aware kind.
 */
package com.itextpdf.licensing.base.reporting;

import com.itextpdf.commons.actions.AbstractITextConfigurationEvent;
import com.itextpdf.commons.actions.processors.ITextProductEventProcessor;
import com.itextpdf.licensing.base.actions.LicenseITextProductEventProcessor;
import com.itextpdf.licensing.base.util.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract license configuration event.
 */
public abstract class AbstractLicenseConfigurationEvent extends AbstractITextConfigurationEvent {
    /**
     * Static, so one lock is shared by every subclass and instance. Only one license configuration
     * action can therefore run at a time.
     */
    private static final Object LOCK = new Object();

    protected AbstractLicenseConfigurationEvent() {
        // Empty constructor.
    }

    /**
     * Final, so a subclass cannot bypass the lock. Subclasses put their work in
     * doSynchronizedAction instead.
     */
    @Override
    protected final void doAction() {
        synchronized (LOCK) {
            doSynchronizedAction();
        }
    }

    protected abstract void doSynchronizedAction();

    protected IReportingHandler getReportingHandler() {
        return ReportingHandlerKeeper.getReportingHandler();
    }

    /**
     * Keeps only the entries whose processor is a LicenseITextProductEventProcessor, with their
     * keys unchanged. For example, a map holding one license processor and one other processor
     * yields a map with the single license entry. If nothing matches, the result is empty.
     */
    protected Map<String, LicenseITextProductEventProcessor> getLicenseProcessors() {
        Map<String, ITextProductEventProcessor> processors = getProcessors();
        Map<String, LicenseITextProductEventProcessor> licenseProcessors = new HashMap<>();
        for (Map.Entry<String, ITextProductEventProcessor> processorEntry : processors.entrySet()) {
            if (processorEntry.getValue() instanceof LicenseITextProductEventProcessor) {
                licenseProcessors.put(processorEntry.getKey(),
                        (LicenseITextProductEventProcessor) processorEntry.getValue());
            }
        }
        // The result is wrapped as unmodifiable, so callers cannot change it.
        return CollectionUtil.unmodifiableMap(licenseProcessors);
    }
}

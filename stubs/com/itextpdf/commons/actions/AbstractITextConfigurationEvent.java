// Stand-in for the outside commons library: configuration event that may change the registered
// product event processors; plain JDK.
package com.itextpdf.commons.actions;

import com.itextpdf.commons.actions.processors.ITextProductEventProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Event whose {@link #doAction()} is run by {@link EventManager}. Only subclasses can change the
 * product event processors.
 */
public abstract class AbstractITextConfigurationEvent implements IEvent {

    protected abstract void doAction();

    /**
     * Returns a read-only copy of the registered processors keyed by product name.
     */
    protected Map<String, ITextProductEventProcessor> getProcessors() {
        return Collections.unmodifiableMap(new HashMap<>(EventManager.getInstance().getProcessors()));
    }

    /**
     * Registers the processor under its product name, replacing the previous one.
     */
    protected void addProcessor(ITextProductEventProcessor processor) {
        EventManager.getInstance().getProcessors().put(processor.getProductName(), processor);
    }

    protected ITextProductEventProcessor removeProcessor(String productName) {
        return EventManager.getInstance().getProcessors().remove(productName);
    }
}

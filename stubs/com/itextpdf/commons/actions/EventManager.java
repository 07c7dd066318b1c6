// Stand-in for the outside commons library: the event dispatcher and licence gate, written on JDK
// collections.
package com.itextpdf.commons.actions;

import com.itextpdf.commons.actions.processors.ITextProductEventProcessor;
import com.itextpdf.commons.utils.MessageFormatUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Dispatches events. A product event goes to the processor registered under its product name and
 * is refused when none is; a configuration event runs its action; every event then goes to the
 * registered handlers.
 */
public final class EventManager {
    static final String NO_LICENSE_LOADED = "No license is loaded for product \"{0}\".";

    private static final EventManager INSTANCE = new EventManager();

    private final Map<String, ITextProductEventProcessor> processors = new ConcurrentHashMap<>();
    private final Set<IEventHandler> handlers = new CopyOnWriteArraySet<>();

    private EventManager() {
    }

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void onEvent(IEvent event) {
        if (event instanceof AbstractITextConfigurationEvent) {
            ((AbstractITextConfigurationEvent) event).doAction();
        }
        if (event instanceof AbstractProductProcessITextEvent) {
            AbstractProductProcessITextEvent productEvent = (AbstractProductProcessITextEvent) event;
            ITextProductEventProcessor processor = processors.get(productEvent.getProductName());
            if (processor == null) {
                throw new IllegalStateException(
                        MessageFormatUtil.format(NO_LICENSE_LOADED, productEvent.getProductName()));
            }
            processor.onEvent(productEvent);
        }
        for (IEventHandler handler : handlers) {
            handler.onEvent(event);
        }
    }

    public void register(IEventHandler handler) {
        handlers.add(handler);
    }

    public void unregister(IEventHandler handler) {
        handlers.remove(handler);
    }

    Map<String, ITextProductEventProcessor> getProcessors() {
        return processors;
    }
}

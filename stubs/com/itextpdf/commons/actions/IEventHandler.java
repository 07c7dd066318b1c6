// Stand-in for the outside commons library: listener of events; plain JDK interface.
package com.itextpdf.commons.actions;

/**
 * Receives every event passed to {@link EventManager}.
 */
public interface IEventHandler {
    void onEvent(IEvent event);
}

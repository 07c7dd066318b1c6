// Stand-in for the outside commons library: marker type of every event; plain JDK interface.
package com.itextpdf.commons.actions;

/**
 * Marker of an event handed to {@link EventManager}.
 */
public interface IEvent {
}

// Stand-in for the outside commons library: confirmation of a finished product event; plain JDK.
package com.itextpdf.commons.actions.confirmations;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;

/**
 * Confirms that the process of the wrapped event has completed. It carries the product and event
 * type of that event.
 */
public class ConfirmEvent extends AbstractProductProcessITextEvent {
    private final AbstractProductProcessITextEvent confirmedEvent;

    public ConfirmEvent(AbstractProductProcessITextEvent confirmedEvent) {
        super(confirmedEvent.getSequenceId(), confirmedEvent.getProductData());
        this.confirmedEvent = confirmedEvent;
    }

    public AbstractProductProcessITextEvent getConfirmedEvent() {
        return confirmedEvent;
    }

    @Override
    public String getEventType() {
        return confirmedEvent.getEventType();
    }
}

// Stand-in for the outside commons library: processor of one product's events; plain JDK interface.
package com.itextpdf.commons.actions.processors;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;

/**
 * Handles the product events of the product it is registered for.
 */
public interface ITextProductEventProcessor {
    void onEvent(AbstractProductProcessITextEvent event);

    String getProductName();
}

// Stand-in for the outside commons library: event of a product's process; plain JDK.
package com.itextpdf.commons.actions;

import com.itextpdf.commons.actions.data.ProductData;
import com.itextpdf.commons.actions.sequence.SequenceId;

/**
 * Event sent by a product while it works. {@link EventManager} hands it to the processor of its
 * product.
 */
public abstract class AbstractProductProcessITextEvent implements IEvent {
    private final SequenceId sequenceId;
    private final ProductData productData;

    protected AbstractProductProcessITextEvent(SequenceId sequenceId, ProductData productData) {
        this.sequenceId = sequenceId;
        this.productData = productData;
    }

    public SequenceId getSequenceId() {
        return sequenceId;
    }

    public ProductData getProductData() {
        return productData;
    }

    public String getProductName() {
        return productData.getProductName();
    }

    public abstract String getEventType();
}

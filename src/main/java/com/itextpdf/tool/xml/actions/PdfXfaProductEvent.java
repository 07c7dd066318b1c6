package com.itextpdf.tool.xml.actions;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.commons.actions.sequence.SequenceId;

/**
 * Product event of the flattener, sent when a flatten starts and confirmed when it ends.
 */
public final class PdfXfaProductEvent extends AbstractProductProcessITextEvent {

    /**
     * Event type of flattening one XFA form.
     */
    public static final String FLATTEN_XFA = "flatten-xfa";

    private final String eventType;

    private PdfXfaProductEvent(SequenceId sequenceId, String eventType) {
        super(sequenceId, PdfXfaProductData.getInstance());
        this.eventType = eventType;
    }

    /**
     * @param sequenceId the id of the flatten process
     * @param metaInfo information about the caller; not used
     * @return the event of one flatten
     */
    public static PdfXfaProductEvent createFlattenXfaEvent(SequenceId sequenceId, Object metaInfo) {
        return new PdfXfaProductEvent(sequenceId, FLATTEN_XFA);
    }

    @Override
    public String getEventType() {
        return eventType;
    }
}

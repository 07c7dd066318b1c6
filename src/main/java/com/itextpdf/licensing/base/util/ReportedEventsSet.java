package com.itextpdf.licensing.base.util;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.commons.actions.confirmations.ConfirmEvent;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Remembers which product events have been confirmed and reported. Events are held weakly, so
 * finished processes do not pile up.
 */
public final class ReportedEventsSet {
    private final Set<AbstractProductProcessITextEvent> events =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public boolean containsEvent(ConfirmEvent event) {
        return events.contains(event.getConfirmedEvent());
    }

    public void putEvent(ConfirmEvent event) {
        events.add(event.getConfirmedEvent());
    }
}

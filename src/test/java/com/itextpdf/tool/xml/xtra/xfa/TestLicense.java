package com.itextpdf.tool.xml.xtra.xfa;

import com.itextpdf.commons.actions.AbstractITextConfigurationEvent;
import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.commons.actions.EventManager;
import com.itextpdf.commons.actions.processors.ITextProductEventProcessor;

/**
 * Test-only: registers a processor that accepts the flattener's product events, so flatten runs
 * behind the licence gate; unregister() restores the gate.
 */
public final class TestLicense {

    private static final String PRODUCT = "pdfXfa";

    private TestLicense() {
    }

    public static void register() {
        EventManager.getInstance().onEvent(new AbstractITextConfigurationEvent() {
            @Override
            protected void doAction() {
                addProcessor(new ITextProductEventProcessor() {
                    @Override
                    public void onEvent(AbstractProductProcessITextEvent event) {
                    }

                    @Override
                    public String getProductName() {
                        return PRODUCT;
                    }
                });
            }
        });
    }

    public static void unregister() {
        EventManager.getInstance().onEvent(new AbstractITextConfigurationEvent() {
            @Override
            protected void doAction() {
                removeProcessor(PRODUCT);
            }
        });
    }
}

// Stand-in for the outside commons library: builds the Producer line of output documents from the
// product data of the events; plain JDK strings.
package com.itextpdf.commons.actions.producer;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.commons.actions.data.ProductData;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Producer line builder.
 */
public final class ProducerBuilder {
    private static final String MODIFIED_USING = "; modified using ";

    private ProducerBuilder() {
    }

    /**
     * Lists each product of the events once ("name version ©since-to", comma separated). A
     * non-empty old producer is kept in front and followed by "; modified using " and that list.
     */
    public static String modifyProducer(List<? extends AbstractProductProcessITextEvent> events, String oldProducer) {
        Set<String> products = new LinkedHashSet<>();
        if (events != null) {
            for (AbstractProductProcessITextEvent event : events) {
                ProductData data = event.getProductData();
                products.add(data.getPublicProductName() + " " + data.getVersion() + " \u00a9"
                        + data.getSinceCopyrightYear() + "-" + data.getToCopyrightYear());
            }
        }
        String used = String.join(", ", products);
        if (oldProducer == null || oldProducer.isEmpty()) {
            return used;
        }
        return used.isEmpty() ? oldProducer : oldProducer + MODIFIED_USING + used;
    }
}

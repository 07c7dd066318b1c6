// Stand-in for the outside commons library: event carrying statistics of a product; plain JDK.
package com.itextpdf.commons.actions;

import com.itextpdf.commons.actions.data.ProductData;

import java.util.List;

/**
 * Event that statistics handlers aggregate by statistics name.
 */
public abstract class AbstractStatisticsEvent implements IEvent {
    private final ProductData productData;

    protected AbstractStatisticsEvent(ProductData productData) {
        this.productData = productData;
    }

    public String getProductName() {
        return productData.getProductName();
    }

    public abstract List<String> getStatisticsNames();

    /**
     * Creates the aggregator for the given statistics name, or null when the name is unknown.
     */
    public abstract AbstractStatisticsAggregator createStatisticsAggregatorFromName(String statisticsName);
}

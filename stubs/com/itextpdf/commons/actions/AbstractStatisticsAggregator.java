// Stand-in for the outside commons library: accumulator of statistics events; plain JDK.
package com.itextpdf.commons.actions;

/**
 * Accumulates data of statistics events of one kind.
 */
public abstract class AbstractStatisticsAggregator {

    public abstract void aggregate(AbstractStatisticsEvent event);

    /**
     * Returns the aggregated data in a form that can be serialized.
     */
    public abstract Object retrieveAggregation();

    /**
     * Adds the data of another aggregator of the same class into this one.
     */
    public abstract void merge(AbstractStatisticsAggregator aggregator);
}

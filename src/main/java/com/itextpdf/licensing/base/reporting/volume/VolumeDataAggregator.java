package com.itextpdf.licensing.base.reporting.volume;

import com.itextpdf.licensing.base.util.PortingUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Allows to aggregate all the collected {@link VolumeData} occurrences into {@link ProductUsage} objects
 * that could already be used to generate JSON requests.
 */
public final class VolumeDataAggregator {
    private VolumeDataAggregator() {
        // empty constructor
    }

    /**
     * Generates the list of {@link ProductUsage} objects from the given list of {@link VolumeData} objects.
     * Generally all the data in the input list should have the current Event Time value.
     * The aggregating provides the information about how many times each kind of event occurred on each product.
     * The resulting list of {@link ProductUsage} objects could then be used for composing
     * appropriate JSON usage data requests.
     *
     * @param dataList {@link List} of {@link VolumeData} objects to be aggregated
     * @return {@link List} of {@link ProductUsage} objects which contain aggregated data
     */
    public static List<ProductUsage> aggregateVolumeEvents(List<VolumeData> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return new ArrayList<>();
        }
        // This map stores usage events grouped by license key and product name
        Map<UsageKey, Map<String, Long>> usages = new LinkedHashMap<>();
        for (VolumeData data : dataList) {
            // For every data in the data list, we check if there are already events occurred for this license key
            // and for this product name combination. Appropriate usages are created in the map if needed.
            UsageKey key = new UsageKey(data.getLicenseFileKey(), data.getProductName());
            Map<String, Long> events = usages.get(key);
            if (events == null) {
                events = new LinkedHashMap<>();
                usages.put(key, events);
            }
            String eventType = data.getEventType();
            Long oldUsage = events.get(eventType);
            if (oldUsage == null) {
                oldUsage = 0L;
            }
            // Every type of event has the associated counter
            Long count = oldUsage + data.getCount();
            events.put(eventType, count);
        }

        String eventTime = getCurrentTimeForSendUsage();
        List<ProductUsage> productUsageList = new ArrayList<>(usages.size());
        // We create a separate ProductUsage object for every UsageKey - combinations of license key and product name
        // The list of such objects has the Event Time value which corresponds to the moment of sending requests.
        for (Map.Entry<UsageKey, Map<String, Long>> entry : usages.entrySet()) {
            ProductUsage usage =
                    new ProductUsage(entry.getKey().getLicenseFileKey(), entry.getKey().getProductName(),
                                     entry.getValue(), eventTime);
            productUsageList.add(usage);
        }
        return productUsageList;
    }

    /**
     * Retrieves the current moment in the proper format for the Event Time field of the JSON usage data request objects.
     *
     * @return current moment in the proper format
     */
    public static String getCurrentTimeForSendUsage() {
        return PortingUtils.getUtcTimestamp(System.currentTimeMillis());
    }

    /**
     * DTO with the information about the license key and the corresponding product name to map occurred usages.
     */
    private static final class UsageKey {
        private final String licenseFileKey;
        private final String productName;
        public UsageKey(String licenseFileKey, String productName) {
            this.licenseFileKey = licenseFileKey;
            this.productName = productName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UsageKey usageKey = (UsageKey) o;
            return Objects.equals(licenseFileKey, usageKey.licenseFileKey)
                    && Objects.equals(productName, usageKey.productName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(licenseFileKey, productName);
        }

        public String getLicenseFileKey() {
            return licenseFileKey;
        }

        public String getProductName() {
            return productName;
        }
    }
}

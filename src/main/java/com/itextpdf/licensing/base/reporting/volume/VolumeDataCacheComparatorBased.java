/*
 * Stores unreported counts keyed by license key, product and event type, with every method
 * synchronized on the cache. put adds a count to any already held under the same key, retrieveAll
 * drains the store sorted by the comparator, and putAll returns drained items after a failed
 * write.
 */
package com.itextpdf.licensing.base.reporting.volume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects counts not reported yet, adding up those of the same license key, product and event
 * type. They are handed out in the order of the comparator.
 */
public class VolumeDataCacheComparatorBased {
    private final Comparator<VolumeData> comparator;
    /**
     * The LinkedHashMap keeps first-put order, and List.sort is stable, so items that compare
     * equal come out in that order.
     */
    private final Map<List<String>, VolumeData> data = new LinkedHashMap<>();

    public VolumeDataCacheComparatorBased(Comparator<VolumeData> comparator) {
        this.comparator = comparator;
    }

    public synchronized void put(VolumeData volumeData) {
        List<String> key = Arrays.asList(volumeData.getLicenseFileKey(), volumeData.getProductName(),
                volumeData.getEventType());
        VolumeData old = data.get(key);
        // A repeat replaces the entry with a new sum: counts 3 and then 2 under one key leave a
        // single item of 5.
        data.put(key, old == null ? volumeData : new VolumeData(old.getLicenseFileKey(), old.getProductName(),
                old.getEventType(), old.getCount() + volumeData.getCount()));
    }

    public synchronized void putAll(List<VolumeData> volumeData) {
        for (VolumeData item : volumeData) {
            put(item);
        }
    }

    /**
     * Matches product and event type under any license key, by a linear scan of the held items.
     */
    public synchronized boolean contains(String productName, String eventType) {
        for (VolumeData item : data.values()) {
            if (item.getProductName().equals(productName) && item.getEventType().equals(eventType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes and returns all counts.
     */
    public synchronized List<VolumeData> retrieveAll() {
        List<VolumeData> result = new ArrayList<>(data.values());
        data.clear();
        result.sort(comparator);
        return result;
    }
}

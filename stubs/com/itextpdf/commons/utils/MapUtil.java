// Stand-in for the outside commons library: map helpers on java.util.Map.
package com.itextpdf.commons.utils;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Map helper.
 */
public final class MapUtil {
    private MapUtil() {
    }

    /**
     * Puts every source entry into the destination. Keys present in both get the merger's result of
     * the destination value and the source value.
     */
    public static <K, V> void merge(Map<K, V> destination, Map<K, V> source, BiFunction<V, V, V> valuesMerger) {
        for (Map.Entry<K, V> entry : source.entrySet()) {
            V existing = destination.get(entry.getKey());
            destination.put(entry.getKey(),
                    existing == null ? entry.getValue() : valuesMerger.apply(existing, entry.getValue()));
        }
    }

    public static <K, V> void putIfNotNull(Map<K, V> map, K key, V value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}

package de.norlalin.htd.android.lib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * List and map helpers for the dropdowns.
 */
public class ListUtils {

    /**
     * Entries in the alphabetical order of their labels (the map values).
     */
    public static final Comparator<Map.Entry<String, String>> DEFAULT_ORDER = new Comparator<Map.Entry<String, String>>() {
        @Override
        public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
            return String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue()));
        }
    };

    /**
     * A copy of the map whose iteration follows the given order.
     */
    public static Map<String, String> sortMap(Map<String, String> map, Comparator<Map.Entry<String, String>> order) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, order);
        Map<String, String> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}

/*
 * Keeps named string-to-string maps in static memory, each made on first access. Misses read as ""
 * and keys come back in insertion order as a copied list.
 */
package dev.torvino.scripture.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps (string key → string value) per map name.
 */
public final class MapStore {

    private static final Map<String, Map<String, String>> MAPS = new LinkedHashMap<>();

    private MapStore() {}

    private static Map<String, String> map(String name) {
        // Map names are trimmed, so "a" and " a " share one map; keys are not trimmed.
        return MAPS.computeIfAbsent(name.trim(), k -> new LinkedHashMap<>());
    }

    public static void put(String m, String k, String v) { map(m).put(k, v); }

    public static String get(String m, String k) { return map(m).getOrDefault(k, ""); }

    public static boolean has(String m, String k) { return map(m).containsKey(k); }

    public static void remove(String m, String k) { map(m).remove(k); }

    public static void clear(String m) { map(m).clear(); }

    public static int  size(String m) { return map(m).size(); }

    /**
     * A copy, so changing the returned list does not touch the stored map.
     */
    public static List<String> keys(String m) { return new ArrayList<>(map(m).keySet()); }

    public static void clearAll() { MAPS.clear(); }
}

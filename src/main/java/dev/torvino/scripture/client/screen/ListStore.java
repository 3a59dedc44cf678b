/*
 * Keeps named, ordered string lists in static memory, shared by every caller. Any operation, reads
 * included, creates an empty list under a name it has not seen. Index-based reads and writes never
 * throw on a bad index. Out-of-range reads give "", out-of-range sets and removes do nothing, and
 * insert clamps into range.
 */
package dev.torvino.scripture.client.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered named lists.
 * Backed by a simple in-memory map; not persisted to disk.
 */
public final class ListStore {

    private static final Map<String, List<String>> LISTS = new LinkedHashMap<>();

    private ListStore() {}

    // ── Internal helper ──────────────────────────────────────────────

    private static List<String> get(String name) {
        // Reads create the list as well, so length of an unknown name is 0 and leaves an empty
        // entry behind until clearAll.
        return LISTS.computeIfAbsent(name, k -> new ArrayList<>());
    }

    // ── Operations ───────────────────────────────────────────────────

    public static void append(String name, String value) {
        get(name).add(value);
    }

    public static void insert(String name, int i, String value) {
        List<String> l = get(name);
        // Clamps to [0, size]: with 4 items, i = -3 inserts at the front and i = 10 appends at
        // index 4.
        l.add(Math.min(Math.max(0, i), l.size()), value);
    }

    public static String getAt(String name, int i) {
        List<String> l = get(name);
        return i >= 0 && i < l.size() ? l.get(i) : "";
    }

    public static void setAt(String name, int i, String value) {
        List<String> l = get(name);
        if (i >= 0 && i < l.size()) l.set(i, value);
    }

    public static void removeAt(String name, int i) {
        List<String> l = get(name);
        if (i >= 0 && i < l.size()) l.remove(i);
    }

    public static int length(String name) {
        return get(name).size();
    }

    public static boolean contains(String name, String value) {
        return get(name).contains(value);
    }

    public static int indexOf(String name, String value) {
        // Returns -1 when the value is absent, as List.indexOf does.
        return get(name).indexOf(value);
    }

    public static void clear(String name) {
        get(name).clear();
    }

    public static void clearAll() {
        LISTS.clear();
    }

    /**
     * Plain string order, so "10" sorts before "9"; sortNum handles numeric order.
     */
    public static void sort(String name, boolean ascending) {
        get(name).sort(ascending ? Comparator.naturalOrder() : Comparator.reverseOrder());
    }

    public static void sortNum(String name, boolean ascending) {
        // Numeric when both values parse as doubles ("9" before "10"); a number sorts before any
        // text, and two texts compare as strings, so the order stays consistent.
        get(name).sort((a, b) -> {
            try {
                double da = Double.parseDouble(a), db = Double.parseDouble(b);
                return ascending ? Double.compare(da, db) : Double.compare(db, da);
            } catch (Exception ex) {
                // Ascending ["b", "3", "a"] gives "3", "a", "b". Descending negates the whole
                // comparison, so text then comes before numbers.
                int c = isNum(a) != isNum(b) ? (isNum(a) ? -1 : 1) : a.compareTo(b);
                return ascending ? c : -c;
            }
        });
    }

    private static boolean isNum(String s) {
        // Accepts anything Double.parseDouble does, such as "1e3" and "NaN".
        try { Double.parseDouble(s); return true; } catch (Exception e) { return false; }
    }

    public static void reverse(String name) {
        Collections.reverse(get(name));
    }

    public static void shuffle(String name) {
        Collections.shuffle(get(name));
    }
}

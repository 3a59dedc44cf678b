package dev.torvino.scripture.client.screen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Simple key → string persistent store backed by
 * {@code <gamedir>/scripts/persistent_vars.txt} (tab-separated, one per line).
 */
public final class PersistentVars {

    private PersistentVars() {}

    /**
     * Resolved on every call, relative to the game directory.
     */
    private static Path path() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("scripts/persistent_vars.txt");
    }

    // ── Save / load individually ─────────────────────────────────────────

    public static void save(String name, String value) {
        // Each save rereads and rewrites the whole file; nothing is written when the read fails.
        Map<String, String> all = loadMap();
        if (all == null) return;
        all.put(name, value);
        writeMap(all);
    }

    public static String load(String name) {
        // A missing name, or a file that can't be read, reads as "0", not "".
        Map<String, String> all = loadMap();
        return all == null ? "0" : all.getOrDefault(name, "0");
    }

    // ── Bulk save / load ─────────────────────────────────────────────────

    /** Write all entries in {@code vars} to persistent storage. */
    public static void saveAll(Map<String, String> vars) {
        // Merge with existing so stored entries not in vars are kept
        Map<String, String> all = loadMap();
        if (all == null) return;
        all.putAll(vars);
        writeMap(all);
    }

    /** Load all persistent vars into {@code target} (overwriting matching keys). */
    public static void loadAll(Map<String, String> target) {
        Map<String, String> all = loadMap();
        if (all != null) target.putAll(all);
    }

    // ── Internal ──────────────────────────────────────────────────────────

    /** The stored entries, or null when the file exists but can't be read. */
    private static Map<String, String> loadMap() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        try {
            Path p = path();
            if (!Files.exists(p)) return map;
            for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // Splits at the first tab, so values may contain tabs; lines without a tab or with
                // an empty key are skipped.
                if (tab > 0) map.put(line.substring(0, tab), line.substring(tab + 1).replace("\\n", "\n"));
            }
        } catch (Exception e) { return null; }
        return map;
    }

    private static void writeMap(Map<String, String> vars) {
        try {
            Path p = path();
            if (!Files.exists(p.getParent())) Files.createDirectories(p.getParent());
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : vars.entrySet())
                sb.append(e.getKey().replace("\t", "_")).append('\t')
                        .append(e.getValue().replace("\n", "\\n")).append('\n');
            // Replaces the whole file with the given map.
            Files.writeString(p, sb, StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }
}

/*
 * Converts scripts to and from a line-based, tab-separated text format, and stores them as .scr
 * files in a scripts directory under the game directory next to a plain list of folder names.
 * Writing goes from buildExport through exportSeq and exportBlock recursively: each block line
 * carries its nesting depth, and an else line marks the switch to a container's else-body.
 * Reporter parameters are packed into one field by encodeReporter. Reading runs importFromLines,
 * which rebuilds nesting with a stack of open containers, while parseBlock and decodeReporter
 * rebuild each block. Listing and folder calls turn I/O errors into empty results instead of
 * exceptions.
 */
package dev.torvino.scripture.client.screen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * Reads and writes Script objects to tab-delimited text files under
 * {@code <gameDir>/scripts/}.
 *
 * File format (*.scr):
 * <pre>
 * name\tMy Script
 * canvasOffX\t0
 * canvasOffY\t0
 * color\t#4A9FD5
 * keybind\tG
 * stack\t20\t20
 * block\t0\tSAY\tHello
 * block\t0\tIF_ELSE\tmyVar\t==\t0
 * block\t1\tSAY\tInside if
 * else\t0
 * block\t1\tSAY\tInside else
 * block\t0\tWAIT\t20
 * </pre>
 *
 * Depth 0 = top-level of stack.
 * "else\t{depth}" marks that a container at that depth switches to its else-body.
 * keybind/folder only present when non-blank.
 */
public final class ScriptIO {
    private ScriptIO() {}

    public static final String EXT = ".scr";

    /**
     * Resolved from the running client instance on every call, so it follows whatever game
     * directory the client currently reports.
     */
    public static Path scriptsDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("scripts");
    }

    public static void ensureDir() throws IOException {
        Path d = scriptsDir();
        if (!Files.exists(d)) Files.createDirectories(d);
    }

    /**
     * Only direct children whose names end in .scr are listed, sorted by path. A missing directory
     * and an I/O error both give an empty list, so callers cannot tell them apart.
     */
    public static List<Path> listFiles() {
        try {
            Path d = scriptsDir();
            if (!Files.exists(d)) return List.of();
            try (Stream<Path> s = Files.list(d)) {
                return s.filter(p -> p.getFileName().toString().endsWith(EXT))
                        .sorted().toList();
            }
        } catch (IOException e) { return List.of(); }
    }

    // ── Folder persistence ────────────────────────────────────────────────────

    private static final String FOLDERS_FILE = "_folders.txt";

    /** Persist the set of folder names. Each line = one folder name. */
    public static void saveFolders(Collection<String> folders) {
        try {
            ensureDir();
            // Blank names are dropped and the rest are joined without a trailing newline;
            // loadFolders skips blank lines, so the two round-trip.
            String content = folders.stream().filter(f -> !f.isBlank())
                    .collect(Collectors.joining("\n"));
            Files.writeString(scriptsDir().resolve(FOLDERS_FILE), content, StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    /** Load the persisted folder names. */
    public static List<String> loadFolders() {
        try {
            Path p = scriptsDir().resolve(FOLDERS_FILE);
            if (!Files.exists(p)) return List.of();
            return Files.readAllLines(p, StandardCharsets.UTF_8).stream()
                    .filter(l -> !l.isBlank())
                    .collect(Collectors.toList());
        } catch (IOException e) { return List.of(); }
    }

    // ── String API ────────────────────────────────────────────────────────────

    /** Serialize a script to a string. */
    public static String serializeToString(Script s) {
        StringBuilder sb = new StringBuilder();
        buildExport(sb, s);
        return sb.toString();
    }

    /** Deserialize a string into an existing Script object. */
    public static void deserializeInto(String data, Script target) {
        // The split limit of -1 keeps trailing empty fields. The text is parsed into a temporary
        // script first, so target keeps its identity, and fields the format does not carry (such
        // as enabled) keep their current values.
        Script tmp = importFromLines(Arrays.asList(data.split("\n", -1)));
        // The target's stacks are replaced by the freshly parsed stack objects rather than merged
        // with the old ones.
        target.stacks.clear();
        target.name     = tmp.name;
        target.canvasOffX = tmp.canvasOffX;
        target.canvasOffY = tmp.canvasOffY;
        target.color    = tmp.color;
        target.keybind  = tmp.keybind;
        target.folder   = tmp.folder;
        target.stacks.addAll(tmp.stacks);
    }

    // ── Export ────────────────────────────────────────────────────────────────

    public static String fileNameFor(Script s) {
        // Every character outside letters, digits, underscore, hyphen, dot and space becomes an
        // underscore, then the result is trimmed: "My/Script?" becomes "My_Script_.scr". Different
        // names can map to one file; "a/b" and "a?b" both give "a_b.scr".
        String safe = s.name.replaceAll("[^a-zA-Z0-9_\\-. ]", "_").trim();
        if (safe.isEmpty()) safe = "script";
        return safe + EXT;
    }

    /**
     * Returns only the file name, not the full path, which lets callers compare it with names from
     * listFiles.
     */
    public static String export(Script s) throws IOException {
        ensureDir();
        String fname = fileNameFor(s);
        export(s, scriptsDir().resolve(fname));
        return fname;
    }

    public static void export(Script s, Path path) throws IOException {
        StringBuilder sb = new StringBuilder();
        buildExport(sb, s);
        Files.writeString(path, sb, StandardCharsets.UTF_8);
    }

    private static void buildExport(StringBuilder sb, Script s) {
        // Tabs are replaced with spaces so each value stays in a single tab-separated column.
        sb.append("name\t").append(s.name.replace("\t", " ")).append('\n');
        sb.append("canvasOffX\t").append(s.canvasOffX).append('\n');
        sb.append("canvasOffY\t").append(s.canvasOffY).append('\n');
        sb.append("color\t").append(s.color).append('\n');
        // Keybind and folder lines are written only when non-blank; on import, a missing line
        // leaves the Script's own default.
        if (!s.keybind.isBlank()) sb.append("keybind\t").append(s.keybind.replace("\t"," ")).append('\n');
        if (!s.folder.isBlank())  sb.append("folder\t").append(s.folder.replace("\t"," ")).append('\n');

        for (Script.Stack stack : s.stacks) {
            // A stack line starts a new stack, and the blocks written after it at depth 0 belong
            // to it.
            sb.append("stack\t").append(stack.x).append('\t').append(stack.y).append('\n');
            exportSeq(sb, stack.blocks, 0);
        }
    }

    private static void exportSeq(StringBuilder sb, List<CanvasBlock> blocks, int depth) {
        for (CanvasBlock b : blocks) {
            exportBlock(sb, b, depth);
        }
    }

    private static void exportBlock(StringBuilder sb, CanvasBlock b, int depth) {
        // Encode disabled state: type name with @D suffix means disabled
        String typeName = b.type.name() + (b.disabled ? "@D" : "");
        // The line layout is block, depth, type, then one field per parameter in order, which
        // parseBlock reads back by position from index 3.
        sb.append("block\t").append(depth).append('\t').append(typeName);
        for (int pi = 0; pi < b.params.length; pi++) {
            ReporterBlock rb = b.paramReporters != null ? b.paramReporters[pi] : null;
            // A reporter in a slot takes the place of the plain text value for that field.
            if (rb != null) {
                sb.append('\t').append(encodeReporter(rb));
            } else {
                sb.append('\t').append(b.params[pi].replace("\t", " "));
            }
        }
        sb.append('\n');
        // Children follow their container in pre-order at depth + 1, and the else line carries the
        // container's own depth. For example, IF_ELSE at depth 0 writes its body at 1, then
        // "else\t0", then its else-body at 1.
        if (b.isContainer()) {
            exportSeq(sb, b.body, depth + 1);
            if (b.elseBody != null) {
                sb.append("else\t").append(depth).append('\n');
                exportSeq(sb, b.elseBody, depth + 1);
            }
        }
    }

    // ── Import ────────────────────────────────────────────────────────────────

    public static Script importFrom(Path path) throws IOException {
        return importFromLines(Files.readAllLines(path, StandardCharsets.UTF_8));
    }

    static Script importFromLines(List<String> lines) {
        // Unknown keys are ignored, and any header line that is missing leaves the value the new
        // Script starts with.
        Script script = new Script("Imported");
        Script.Stack currentStack = null;

        // Frame: {block (container), current-target flag (false=body, true=elseBody)}
        record Frame(CanvasBlock block, boolean[] inElse) {}
        Deque<Frame> cStack = new ArrayDeque<>();

        for (String line : lines) {
            if (line.isBlank()) continue;
            // The -1 limit keeps empty trailing fields, so an empty last parameter still occupies
            // its slot.
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "name"         -> script.name         = f.length > 1 ? f[1] : "Imported";
                case "canvasOffX"   -> { if (f.length > 1) script.canvasOffX = parseInt(f[1], 0); }
                case "canvasOffY"   -> { if (f.length > 1) script.canvasOffY = parseInt(f[1], 0); }
                case "color"        -> { if (f.length > 1) script.color = f[1]; }
                case "keybind"      -> { if (f.length > 1) script.keybind = f[1]; }
                case "folder"       -> { if (f.length > 1) script.folder = f[1]; }
                case "stack" -> {
                    int x = f.length > 1 ? parseInt(f[1], 0) : 0;
                    int y = f.length > 2 ? parseInt(f[2], 0) : 0;
                    currentStack = new Script.Stack(x, y);
                    script.stacks.add(currentStack);
                    // Clearing the open containers stops blocks of a new stack from nesting into
                    // containers left open by the previous stack.
                    cStack.clear();
                }
                case "block" -> {
                    // A block line that comes before any stack line gets a default stack at (20,
                    // 20).
                    if (currentStack == null) {
                        currentStack = new Script.Stack(20, 20);
                        script.stacks.add(currentStack);
                    }
                    CanvasBlock cb = parseBlock(f);
                    // A line with an unknown type is skipped. If it was a container, its children
                    // attach to the nearest open container above their depth, or to the top level.
                    if (cb == null) break;
                    int depth = f.length > 1 ? parseInt(f[1], 0) : 0;

                    // Unwind stack to this depth
                    while (cStack.size() > depth) cStack.pop();

                    if (cStack.isEmpty()) {
                        currentStack.blocks.add(cb);
                    } else {
                        Frame top = cStack.peek();
                        // The else-body is used only when the flag is set and the container has
                        // one; otherwise lines keep filling the body.
                        List<CanvasBlock> target =
                            (top.inElse()[0] && top.block().elseBody != null)
                            ? top.block().elseBody : top.block().body;
                        target.add(cb);
                    }

                    if (cb.isContainer()) {
                        cStack.push(new Frame(cb, new boolean[]{false}));
                    }
                }
                case "else" -> {
                    int depth = f.length > 1 ? parseInt(f[1], 0) : 0;
                    // Walk to the frame at `depth` (stack is LIFO, so flip index)
                    if (!cStack.isEmpty()) {
                        // ArrayDeque push puts the newest frame at the head, so index 0 is the
                        // deepest container and index length - 1 - depth is the frame at that
                        // depth. With two open frames, "else\t0" gives idx 1, the outer container.
                        // Depths out of range are ignored.
                        Frame[] frames = cStack.toArray(new Frame[0]);
                        int idx = frames.length - 1 - depth;
                        if (idx >= 0 && idx < frames.length) {
                            frames[idx].inElse()[0] = true;
                        }
                    }
                }
            }
        }
        return script;
    }

    private static CanvasBlock parseBlock(String[] f) {
        // At least the key, depth and type fields are needed.
        if (f.length < 3) return null;
        String typeRaw = f[2];
        boolean disabled = typeRaw.endsWith("@D");
        // The "@D" disabled suffix is stripped before lookup; valueOf is exact and case-sensitive,
        // and an unknown name makes the block be skipped.
        if (disabled) typeRaw = typeRaw.substring(0, typeRaw.length() - 2);
        BlockType type;
        try { type = BlockType.valueOf(typeRaw); }
        catch (IllegalArgumentException e) { return null; }

        String[]        params         = new String[type.paramCount()];
        ReporterBlock[] paramReporters = new ReporterBlock[type.paramCount()];
        for (int i = 0; i < params.length; i++) {
            // Missing trailing fields fall back to the type's defaults, and extra fields beyond
            // paramCount are ignored.
            String raw = 3 + i < f.length ? f[3 + i] : type.paramDefault(i);
            if (raw.startsWith("{R:")) {
                ReporterBlock rb = decodeReporter(raw);
                // If decoding fails, the slot ends up with neither a reporter nor the raw text,
                // only the default.
                if (rb != null) paramReporters[i] = rb;
                params[i] = type.paramDefault(i); // raw string unused when reporter present
            } else {
                params[i] = raw;
            }
        }
        // Position is 0, 0; nesting comes from where importFromLines places the block.
        CanvasBlock cb = new CanvasBlock(type, params, 0, 0);
        cb.paramReporters = paramReporters;
        cb.disabled = disabled;
        return cb;
    }

    // ── Reporter serialization ────────────────────────────────────────────────
    // Format: {R:TYPE:param1:param2:...}
    // Nested reporter params encoded as: !R!<base64>
    // Colons in plain text params are escaped as \:

    static String encodeReporter(ReporterBlock rb) {
        // Produces "{R:TYPE:p1:p2...}". For example, params "a:b" plus a nested reporter give
        // "{R:TYPE:a\:b:!R!<base64>}". Base64 output contains no colons or braces, so nested text
        // cannot break the outer split.
        StringBuilder s = new StringBuilder("{R:").append(rb.type.name());
        for (int i = 0; i < rb.params.length; i++) {
            // A null or shorter reporter array means those slots are written as plain text.
            ReporterBlock nested = rb.paramReporters != null && i < rb.paramReporters.length
                    ? rb.paramReporters[i] : null;
            if (nested != null) {
                String inner  = encodeReporter(nested);
                String b64    = Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8));
                s.append(':').append("!R!").append(b64);
            } else {
                // Colons are escaped with a backslash, and tabs become spaces, because the whole
                // encoding must fit in one tab-separated field of the block line.
                s.append(':').append(rb.params[i].replace(":", "\\:").replace("\t", " "));
            }
        }
        s.append('}');
        return s.toString();
    }

    static ReporterBlock decodeReporter(String encoded) {
        if (!encoded.startsWith("{R:") || !encoded.endsWith("}")) return null;
        // Strips the "{R:" prefix and the closing brace, leaving the type name and the parameters.
        String inner = encoded.substring(3, encoded.length() - 1);
        // Split on logical colons — escaped \: should NOT split
        String[] parts = inner.split("(?<!\\\\):", -1);
        if (parts.length == 0) return null;

        BlockType type;
        try { type = BlockType.valueOf(parts[0]); } catch (IllegalArgumentException e) { return null; }

        String[]        params         = new String[type.paramCount()];
        ReporterBlock[] paramReporters = new ReporterBlock[type.paramCount()];
        for (int i = 0; i < params.length; i++) {
            // Missing parameters fall back to the type's defaults, as in parseBlock.
            String raw = i + 1 < parts.length ? parts[i + 1] : type.paramDefault(i);
            if (raw.startsWith("!R!")) {
                String b64     = raw.substring(3);
                // Damaged Base64 gives no nested reporter, as an unknown nested type does.
                String nestedStr;
                try { nestedStr = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8); }
                catch (IllegalArgumentException e) { nestedStr = ""; }
                // The call recurses once per nesting level, decoding each inner "{R:...}" string
                // the same way.
                paramReporters[i] = decodeReporter(nestedStr);
                params[i]         = type.paramDefault(i);
            } else {
                // Undoes the colon escaping added by encodeReporter.
                params[i] = raw.replace("\\:", ":");
            }
        }
        ReporterBlock rb = new ReporterBlock(type, params);
        rb.paramReporters = paramReporters;
        return rb;
    }

    private static int parseInt(String s, int def) {
        // Surrounding whitespace is trimmed first. Non-numeric text and values outside the int
        // range both throw NumberFormatException and return def.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }
}

package dev.torvino.scripture.client.screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ScriptLibrary {
    private ScriptLibrary() {}

    /**
     * List order matters: duplicate inserts after its source.
     */
    private static final List<Script>  scripts      = new ArrayList<>();
    // Folder names restored from the folders file, kept even when no script uses them
    private static final Set<String>   extraFolders = new LinkedHashSet<>();
    // .scr files that failed to import at load; saving keeps them instead of deleting them
    private static final Set<String>   unloadedFiles = new HashSet<>();

    public static List<Script> getAll() { return scripts; }

    /** Folders that should appear in the tree regardless of whether they contain scripts. */
    public static Set<String> getExtraFolders() { return extraFolders; }

    public static Script create() {
        // The first "Script N" that no script has, so new scripts never share a name (and a file).
        Set<String> taken = new HashSet<>();
        for (Script o : scripts) taken.add(o.name);
        int n = 1;
        while (taken.contains("Script " + n)) n++;
        Script s = new Script("Script " + n);
        scripts.add(s);
        return s;
    }

    public static Script duplicate(Script src) {
        // A round trip through text builds new blocks and stacks, so edits to the copy never reach
        // the source.
        String  data = ScriptIO.serializeToString(src);
        Script  dup  = new Script(src.name + " copy");
        ScriptIO.deserializeInto(data, dup);
        // This is set again because deserializeInto replaced the name with the source's name.
        dup.name   = src.name + " copy";
        dup.folder = src.folder;
        // The copy goes directly after its source; if src is not in the list, indexOf gives -1 and
        // the copy lands at index 0.
        scripts.add(scripts.indexOf(src) + 1, dup);
        return dup;
    }

    public static void remove(Script s) {
        try {
            // The file is found from the current name, so it must be resolved before the script
            // leaves the list.
            Files.deleteIfExists(ScriptIO.scriptsDir().resolve(ScriptIO.fileNameFor(s)));
        } catch (Exception ignored) {}
        scripts.remove(s);
        // Rearming drops the removed script's triggers.
        rearmAll();
    }

    public static void setEnabled(Script s, boolean on) {
        s.enabled = on;
        rearmAll();
    }

    /**
     * Persist all scripts as .scr files AND save folder metadata.
     * Removes dangling files whose scripts have been deleted.
     */
    public static void saveAll() {
        try {
            ScriptIO.ensureDir();

            // ── Write current scripts ─────────────────────────────────────
            Set<String> writtenFiles = new HashSet<>(unloadedFiles);
            for (Script s : scripts) {
                // export returns the file name, and only names written in this pass (or kept: a
                // script whose export failed, a file that failed to load) survive the cleanup below.
                try { writtenFiles.add(ScriptIO.export(s)); } catch (Exception e) { writtenFiles.add(ScriptIO.fileNameFor(s)); }
            }

            // ── Remove dangling files ─────────────────────────────────────
            for (Path p : ScriptIO.listFiles()) {
                // Any other .scr file is deleted, including files left under a script's old name.
                if (!writtenFiles.contains(p.getFileName().toString())) {
                    try { Files.deleteIfExists(p); } catch (Exception ignored) {}
                }
            }

            // ── Persist folder names ──────────────────────────────────────
            // Save both script-derived folders and extra folders.
            Set<String> allFolders = new LinkedHashSet<>(extraFolders);
            scripts.stream().map(s -> s.folder).filter(f -> !f.isBlank()).forEach(allFolders::add);
            ScriptIO.saveFolders(allFolders);

        } catch (Exception ignored) {}
    }

    /** Load all .scr files from the scripts/ directory + folder metadata. */
    public static void loadAll() {
        // The loaded files replace the in-memory list; files that throw while importing are
        // skipped, and kept on disk by saveAll.
        scripts.clear();
        unloadedFiles.clear();
        for (Path p : ScriptIO.listFiles()) {
            try { scripts.add(ScriptIO.importFrom(p)); } catch (Exception e) { unloadedFiles.add(p.getFileName().toString()); }
        }
        extraFolders.clear();
        extraFolders.addAll(ScriptIO.loadFolders());
        rearmAll();
    }

    public static void rearmAll() {
        // Stopping happens even when nothing is enabled, so disabling the last script halts
        // execution.
        ScriptInterpreter.get().stop();
        List<TriggerManager.TriggerEntry> all = new ArrayList<>();
        for (Script s : scripts) {
            if (s.enabled) all.addAll(buildTriggerEntries(s));
        }
        if (all.isEmpty()) return;

        TriggerManager.arm(all);
        // Immediately start any WHEN_RUN stacks.
        for (TriggerManager.TriggerEntry e : all) {
            // WHEN_RUN stacks restart on every rearm, including toggles of unrelated scripts.
            if (e.trigger() == BlockType.WHEN_RUN) {
                ScriptInterpreter.get().enqueue(e.flatActions());
            }
        }
    }

    // ── Trigger entry builder ─────────────────────────────────────────────────

    public static List<TriggerManager.TriggerEntry> buildTriggerEntries(Script s) {
        List<TriggerManager.TriggerEntry> result = new ArrayList<>();
        for (Script.Stack stack : s.stacks) {
            if (stack.blocks.isEmpty()) continue;
            CanvasBlock first = stack.blocks.get(0);
            // A leading EVENTS block is the trigger and is left out of the body; any other stack
            // runs as WHEN_RUN.
            boolean isTrigger = first.type.category == BlockCategory.EVENTS;
            BlockType       trigger = isTrigger ? first.type : BlockType.WHEN_RUN;
            // The params are cloned so later canvas edits don't change the armed entry.
            String[]        tParams = isTrigger ? first.params.clone() : new String[0];
            List<CanvasBlock> body  = isTrigger
                ? stack.blocks.subList(1, stack.blocks.size())
                : stack.blocks;
            result.add(new TriggerManager.TriggerEntry(trigger, tParams, flattenSeq(body)));
        }
        return result;
    }

    /**
     * Flatten a sequence of {@link CanvasBlock} into a linear list of action
     * blocks + control-flow markers.
     * REPEAT-N is unrolled. IF/IF_ELSE/WHILE/FOREVER/TRY/FOR_EACH keep their block
     * and are followed by their END-* marker.
     * Function {@code DEF_FUNC} bodies are excluded — see {@link #findFunction}.
     */
    public static List<CanvasBlock> flattenSeq(List<CanvasBlock> blocks) {
        List<CanvasBlock> out = new ArrayList<>();
        for (CanvasBlock b : blocks) flattenBlock(b, out);
        return out;
    }

    private static void flattenBlock(CanvasBlock b, List<CanvasBlock> out) {
        if (!b.isContainer()) { out.add(b); return; }
        switch (b.type) {
            case REPEAT -> {
                // An unparseable count gives 1, and the count is clamped to 0..10000: "-5" gives 0
                // and "50000" gives 10000. The same block instances repeat n times.
                int n; try { n = Integer.parseInt(b.params[0].trim()); } catch (Exception e) { n = 1; }
                n = Math.min(Math.max(n, 0), 10000);
                List<CanvasBlock> inner = flattenSeq(b.body);
                for (int i = 0; i < n; i++) out.addAll(inner);
            }
            case IF, IF_ELSE -> {
                out.add(b);
                out.addAll(flattenSeq(b.body));
                if (b.elseBody != null) {
                    // The ELSE marker appears only when there is an else body.
                    out.add(new CanvasBlock(BlockType.ELSE));
                    out.addAll(flattenSeq(b.elseBody));
                }
                out.add(new CanvasBlock(BlockType.END_IF));
            }
            case WHILE -> {
                out.add(b);
                out.addAll(flattenSeq(b.body));
                out.add(new CanvasBlock(BlockType.END_WHILE));
            }
            case FOREVER -> {
                out.add(b);
                out.addAll(flattenSeq(b.body));
                out.add(new CanvasBlock(BlockType.END_FOREVER));
            }
            case DEF_FUNC -> {
                // Function bodies are NOT flattened inline — findFunction supplies body + END_FUNC.
            }
            case TRY -> {
                // Layout: TRY [body] CATCH_MARK [else-body] END_TRY_MARK
                out.add(b);
                out.addAll(flattenSeq(b.body));
                out.add(new CanvasBlock(BlockType.CATCH_MARK));
                // CATCH_MARK is always emitted, even when there is no else body.
                if (b.elseBody != null) out.addAll(flattenSeq(b.elseBody));
                out.add(new CanvasBlock(BlockType.END_TRY_MARK));
            }
            case FOR_EACH -> {
                // Layout: FOR_EACH [body] END_FOR_EACH
                out.add(b);
                out.addAll(flattenSeq(b.body));
                out.add(new CanvasBlock(BlockType.END_FOR_EACH));
            }
            // Other container types are emitted as one block, without their body.
            default -> out.add(b);
        }
    }

    /**
     * Find a DEF_FUNC stack by name across all scripts and return its
     * flattened body followed by END_FUNC.
     * Returns null if not found.
     */
    public static List<CanvasBlock> findFunction(String name) {
        for (Script sc : scripts) {
            for (Script.Stack stack : sc.stacks) {
                for (CanvasBlock b : stack.blocks) {
                    // Only top-level blocks are searched; the first match in script order, then
                    // stack order, wins.
                    if (b.type == BlockType.DEF_FUNC && b.params.length > 0
                            && b.params[0].equals(name)) {
                        List<CanvasBlock> flat = new ArrayList<>(flattenSeq(b.body));
                        flat.add(new CanvasBlock(BlockType.END_FUNC));
                        return flat;
                    }
                }
            }
        }
        return null;
    }
}

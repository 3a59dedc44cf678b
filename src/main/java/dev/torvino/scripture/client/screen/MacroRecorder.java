/*
 * Records chat messages and hotbar slot changes as [type, key, value] entries while recording is
 * on. Before each one it inserts a wait entry when more than two ticks passed since the previous
 * action. The expected order is startRecording, then tick every client tick with onChatSent on
 * each send, then stopRecording, which turns the entries into a Script. That Script has one stack
 * that starts with a WHEN_RUN block. All state is static and shared by these calls.
 */
package dev.torvino.scripture.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Simple macro recorder: records chat sends and hotbar changes,
 * and fills in WAIT_TICKS for tick gaps between actions.
 */
public class MacroRecorder {
    private static boolean recording = false;
    private static long lastTick = 0;
    private static int lastHotbar = -1;
    private static final List<String[]> recorded = new ArrayList<>();

    public static boolean isRecording() { return recording; }

    public static void startRecording(Minecraft mc) {
        // A second start is ignored, so the ongoing recording is kept rather than cleared.
        if (recording) return;
        recorded.clear();
        recording = true;
        // Baseline tick and slot, so the first gap counts from the start and the current slot is
        // not recorded as a change.
        lastTick = mc.player != null ? mc.player.tickCount : 0;
        lastHotbar = mc.player != null ? mc.player.getInventory().getSelectedSlot() : 0;
    }

    public static Script stopRecording(Minecraft mc) {
        // Entries are not cleared here; they stay until the next startRecording.
        recording = false;
        return buildScript();
    }

    /** Called when a chat message is sent. */
    public static void onChatSent(String msg, Minecraft mc) {
        if (!recording || mc.player == null) return;
        long now = mc.player.tickCount;
        insertWait(now);
        lastTick = now;
        recorded.add(new String[]{"SAY", "text", msg});
    }

    /** Called every client tick. */
    public static void tick(Minecraft mc) {
        if (!recording || mc.player == null) return;
        long now = mc.player.tickCount;
        int hotbar = mc.player.getInventory().getSelectedSlot();
        if (hotbar != lastHotbar) {
            insertWait(now);
            lastTick = now;
            lastHotbar = hotbar;
            // Stored one-based: selected slot 0 is written as "1".
            recorded.add(new String[]{"HOTBAR_SELECT", "slot", String.valueOf(hotbar + 1)});
        }
    }

    private static void insertWait(long nowTick) {
        // With lastTick 100 and now 103, gap 3 adds WAIT_TICKS 3; gaps of 0 to 2 ticks add
        // nothing.
        int gap = (int) (nowTick - lastTick);
        if (gap > 2) recorded.add(new String[]{"WAIT_TICKS", "ticks", String.valueOf(gap)});
    }

    private static Script buildScript() {
        // The suffix is the last five digits of the current time in milliseconds.
        Script sc = new Script("Macro " + (System.currentTimeMillis() % 100000));
        Script.Stack stack = new Script.Stack(40, 40);
        CanvasBlock trigger = new CanvasBlock(BlockType.WHEN_RUN);
        stack.blocks.add(trigger);
        // Trigger sits at (40, 40); recorded blocks follow at y 69, 98, 127 and so on, 29 apart.
        int yPos = 69;
        for (String[] entry : recorded) {
            BlockType type = null;
            try { type = BlockType.valueOf(entry[0]); } catch (Exception ignored) {}
            // Entries whose type name does not match a BlockType are skipped.
            if (type == null) continue;
            String[] params = new String[type.paramCount()];
            for (int i = 0; i < params.length; i++) params[i] = type.paramDefault(i);
            // entry: [typeName, key, val, key, val ...]
            for (int k = 1; k + 1 < entry.length; k += 2) {
                // Defaults are filled first, then each recorded key overrides the parameter of the
                // same name; keys with no matching name are ignored.
                String pname = entry[k];
                String pval  = entry[k + 1];
                for (int pi = 0; pi < type.paramCount(); pi++) {
                    if (type.paramName(pi).equals(pname)) { params[pi] = pval; break; }
                }
            }
            stack.blocks.add(new CanvasBlock(type, params, 40, yPos));
            yPos += 29;
        }
        sc.stacks.add(stack);
        return sc;
    }
}

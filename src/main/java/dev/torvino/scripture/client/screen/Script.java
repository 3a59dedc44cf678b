package dev.torvino.scripture.client.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * A Scripture program — a named set of independent block stacks on a canvas.
 */
public class Script {
    public String name;
    /**
     * New scripts start disabled.
     */
    public boolean enabled = false;
    /**
     * Canvas camera offset.
     */
    public int canvasOffX = 0,  canvasOffY = 0;
    /** Hex colour of the script's colour dot swatch (e.g. "#FF8822"). */
    public String color = "#4477AA";
    /** Key binding in human-readable form (e.g. "F5"). */
    public String keybind = "";
    /** Folder name for script-browser grouping; empty = no folder. */
    public String folder = "";

    /**
     * Top-level block stacks — each is an independent stack on the canvas.
     */
    public final List<Stack> stacks = new ArrayList<>();

    public Script(String name) {
        // Only the name is set; stacks starts empty.
        this.name = name;
    }

    // ── Stack ──────────────────────────────────────────────────────────────

    public static class Stack {
        public int x, y;              // top-left of the stack on the canvas
        public boolean locked;        // true = drag disabled
        /**
         * Final list: edit its contents rather than replacing it.
         */
        public final List<CanvasBlock> blocks;

        public Stack(int x, int y) {
            this.x = x;
            this.y = y;
            this.locked = false;
            this.blocks = new ArrayList<>();
        }

        /**
         * Creates a stack holding a copy of the given block list.
         */
        Stack(int x, int y, List<CanvasBlock> blocks) {
            this.x = x;
            this.y = y;
            this.locked = false;
            // Copies the list so later changes to the argument do not affect this stack; the
            // blocks themselves are shared.
            this.blocks = new ArrayList<>(blocks);
        }
    }
}

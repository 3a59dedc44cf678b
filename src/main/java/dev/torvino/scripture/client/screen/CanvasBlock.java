/*
 * A block placed on the script canvas. It holds its type, string parameters, optional reporter
 * blocks in parameter slots, its position and a disabled flag. Container types carry nested block
 * lists, so a script forms a tree of these blocks.
 */
package dev.torvino.scripture.client.screen;

import java.util.ArrayList;
import java.util.List;

public class CanvasBlock {
    public static final int HEIGHT = 26;
    public static final int GAP    = 3;

    public final BlockType type;
    public final String[] params;
    /**
     * One slot per parameter, parallel to params; both constructors leave every slot null.
     */
    public ReporterBlock[] paramReporters;
    public int x, y;
    public boolean disabled = false;
    public List<CanvasBlock> body;
    public List<CanvasBlock> elseBody;

    /**
     * A block is a container exactly when it has a body list. Only IF_ELSE and TRY (its catch
     * part) also get an else list.
     */
    public boolean isContainer() { return body != null; }

    public CanvasBlock(BlockType type) {
        this.type   = type;
        this.params = new String[type.paramCount()];
        this.paramReporters = new ReporterBlock[type.paramCount()];
        // Each parameter starts at the type's default value.
        for (int i = 0; i < params.length; i++) params[i] = type.paramDefault(i);
        if (type.isContainerType()) {
            body = new ArrayList<>();
            if (type == BlockType.IF_ELSE || type == BlockType.TRY) elseBody = new ArrayList<>();
        }
    }

    /**
     * Builds a block from given parameters and a position. The array is stored as passed rather
     * than filled from defaults, and any nested lists start empty for the caller to fill.
     */
    public CanvasBlock(BlockType type, String[] params, int x, int y) {
        this.type   = type;
        this.params = params;
        this.paramReporters = new ReporterBlock[type.paramCount()];
        this.x = x; this.y = y;
        if (type.isContainerType()) {
            body = new ArrayList<>();
            if (type == BlockType.IF_ELSE || type == BlockType.TRY) elseBody = new ArrayList<>();
        }
    }
}

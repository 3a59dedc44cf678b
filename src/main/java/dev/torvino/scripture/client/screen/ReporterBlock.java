package dev.torvino.scripture.client.screen;

/**
 * A runtime representation of a reporter block.
 * <p>
 * params[0..n-1] hold literal string values (same convention as CanvasBlock).
 * paramReporters[i] holds a nested ReporterBlock for slots that chain reporters.
 */
public class ReporterBlock {
    public final BlockType type;
    /**
     * Literal param values.
     */
    public final String[] params;
    /**
     * Nested reporters for slots that support chaining (null entry = literal value).
     */
    public ReporterBlock[] paramReporters;

    public ReporterBlock(BlockType type) {
        this.type = type;
        // Both arrays are sized paramCount so slot i in params lines up with slot i in
        // paramReporters.
        this.params = new String[type.paramCount()];
        this.paramReporters = new ReporterBlock[type.paramCount()];
        for (int i = 0; i < params.length; i++) params[i] = type.paramDefault(i);
    }

    /**
     * Creates a reporter with the given param values and no nested reporters.
     */
    ReporterBlock(BlockType type, String[] params) {
        this.type = type;
        // The array is kept as given, not copied and not filled with defaults; its length should
        // equal paramCount.
        this.params = params;
        this.paramReporters = new ReporterBlock[type.paramCount()];
    }
}

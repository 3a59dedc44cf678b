/*
 * Palette categories for script blocks, each pairing a display label with an opaque ARGB color.
 */
package dev.torvino.scripture.client.screen;

public enum BlockCategory {
    EVENTS   ("Events",   0xFFFFAB19),
    MOTION   ("Motion",   0xFF4C97FF),
    CONTROL  ("Control",  0xFFFF8C1A),
    ACTIONS  ("Actions",  0xFF9966FF),
    VARIABLES("Variables",0xFFFF6080),
    UI       ("UI",       0xFF3FC1C9),
    ADVANCED ("Advanced", 0xFF3AB43A),
    REPORTERS("Reporters",0xFFFFCC44);

    public final String label;
    public final int color;

    BlockCategory(String label, int color) {
        this.label = label;
        this.color = color;
    }

    /**
     * Scales each RGB channel to two thirds with integer division and forces full alpha. For
     * EVENTS, 0xFF becomes 170, 0xAB becomes 114 and 0x19 becomes 16, giving 0xFFAA7210.
     */
    public int darkColor() {
        int r = ((color >> 16) & 0xFF) * 2 / 3;
        int g = ((color >>  8) & 0xFF) * 2 / 3;
        int b = ( color        & 0xFF) * 2 / 3;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}

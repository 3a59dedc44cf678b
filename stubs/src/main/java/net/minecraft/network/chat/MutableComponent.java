// Stand-in for Minecraft's MutableComponent: a component that takes a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    @Override public String text() { return text; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    /**
     * Replaces the style outright; the game's version merges it over the current one.
     */
    public MutableComponent withStyle(Style style) { this.style = style; return this; }

    @Override public String toString() { return getString(); }
}

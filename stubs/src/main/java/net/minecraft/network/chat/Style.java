// Stand-in for Minecraft's Style: colour and the five format flags; each with* returns a copy.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Flags are plain booleans here; the game keeps nullable Booleans, with null meaning inherit from
 * the parent style.
 */
public record Style(TextColor color, boolean bold, boolean italic, boolean underlined,
                    boolean strikethrough, boolean obfuscated) {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);

    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated); }
    public Style withColor(ChatFormatting f) { return withColor(TextColor.fromRgb(f.rgb)); }
    public Style withBold(boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated); }
    public Style withItalic(boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated); }
    public Style withUnderlined(boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated); }
    public Style withStrikethrough(boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated); }
    public Style withObfuscated(boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b); }
}

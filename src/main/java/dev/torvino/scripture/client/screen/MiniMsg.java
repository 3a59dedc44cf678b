package dev.torvino.scripture.client.screen;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Minimessage → {@link Component} parser.
 *
 * <p>Supported syntax:
 * <pre>
 *   Named colours : &lt;red&gt; &lt;dark_red&gt; &lt;blue&gt; &lt;dark_blue&gt;
 *                   &lt;green&gt; &lt;dark_green&gt; &lt;aqua&gt; &lt;dark_aqua&gt;
 *                   &lt;gold&gt; &lt;dark_gray&gt; &lt;gray&gt;
 *                   &lt;white&gt; &lt;yellow&gt; &lt;pink&gt; &lt;light_purple&gt;
 *                   &lt;black&gt; &lt;dark_purple&gt;
 *   Hex colour    : &lt;#RRGGBB&gt;  or  &lt;color:#RRGGBB&gt;  or  &lt;c:#RRGGBB&gt;
 *   Bold          : &lt;bold&gt; &lt;b&gt;
 *   Italic        : &lt;italic&gt; &lt;i&gt; &lt;em&gt;
 *   Underline     : &lt;underline&gt; &lt;u&gt;
 *   Strikethrough : &lt;strikethrough&gt; &lt;st&gt;
 *   Obfuscated    : &lt;obfuscated&gt; &lt;obf&gt;
 *   Close tag     : &lt;/red&gt;  &lt;/bold&gt;  etc. — pops one level off the style stack
 *   Reset         : &lt;reset&gt; — also pops one level off the style stack
 * </pre>
 *
 * <p>Unknown or malformed tags are rendered as literal text rather than dropped.
 *
 * <p><b>Example:</b>
 * <pre>
 *   &lt;red&gt;Hello, &lt;gold&gt;World&lt;/gold&gt;!&lt;/red&gt;
 *   &lt;bold&gt;&lt;#00FF88&gt;Green text&lt;/#00FF88&gt;&lt;/bold&gt;
 * </pre>
 *
 * <p><b>Constraints:</b>
 * <ul>
 *   <li>No click events, hover events, insertions, or translations</li>
 * </ul>
 */
public final class MiniMsg {

    private MiniMsg() {}

    /**
     * Parse a minimessage string into a {@link Component}.
     * Safe to call on plain text — strings with no tags become unstyled literal text.
     */
    public static Component parse(String text) {
        // Null and empty input both give an empty component.
        if (text == null || text.isEmpty()) return Component.empty();

        MutableComponent root = Component.empty();
        Deque<Style> stack = new ArrayDeque<>();
        // The base style is never popped, because pops require size > 1, so surplus closers are
        // harmless.
        stack.push(Style.EMPTY);

        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '<') {
                int close = text.indexOf('>', i + 1);
                // With no '>' after it, close is -1 and the '<' falls through to plain text.
                if (close > i) {
                    // Tags are trimmed and lower-cased, so "< RED >" and "<#FF8800>" match; "<>"
                    // becomes "" and is echoed as text.
                    String tag = text.substring(i + 1, close).trim().toLowerCase();

                    // Any closer pops the top level whatever its name: "<bold><red>x</bold>" still
                    // leaves bold. Reset pops one level, not all.
                    if (tag.equals("reset") || tag.startsWith("/")) {
                        if (stack.size() > 1) stack.pop();
                    } else {
                        // Styles stack: the new style is built on the current top, so
                        // "<bold><red>" yields bold red.
                        Style next = applyTag(tag, stack.peek());
                        if (next != null) {
                            stack.push(next);
                        } else {
                            // Echo keeps the original case and spacing, styled like the
                            // surrounding text.
                            String raw = "<" + text.substring(i + 1, close) + ">";
                            root.append(Component.literal(raw).withStyle(stack.peek()));
                        }
                    }
                    i = close + 1;
                    continue;
                }
            }

            // Searching from i + 1 makes a stray '<' part of this segment, so the loop always
            // advances.
            int next = text.indexOf('<', i + 1);
            if (next < 0) next = text.length();
            String seg = text.substring(i, next);
            root.append(Component.literal(seg).withStyle(stack.peek()));
            i = next;
        }

        return root;
    }

    private static Style applyTag(String tag, Style base) {
        return switch (tag) {
            case "black"                        -> base.withColor(ChatFormatting.BLACK);
            case "dark_blue"                    -> base.withColor(ChatFormatting.DARK_BLUE);
            case "dark_green"                   -> base.withColor(ChatFormatting.DARK_GREEN);
            case "dark_aqua"                    -> base.withColor(ChatFormatting.DARK_AQUA);
            case "dark_red"                     -> base.withColor(ChatFormatting.DARK_RED);
            case "dark_purple"                  -> base.withColor(ChatFormatting.DARK_PURPLE);
            case "gold"                         -> base.withColor(ChatFormatting.GOLD);
            case "gray"                         -> base.withColor(ChatFormatting.GRAY);
            case "dark_gray"                    -> base.withColor(ChatFormatting.DARK_GRAY);
            case "blue"                         -> base.withColor(ChatFormatting.BLUE);
            case "green"                        -> base.withColor(ChatFormatting.GREEN);
            case "aqua"                         -> base.withColor(ChatFormatting.AQUA);
            case "red"                          -> base.withColor(ChatFormatting.RED);
            case "light_purple", "pink"         -> base.withColor(ChatFormatting.LIGHT_PURPLE);
            case "yellow"                       -> base.withColor(ChatFormatting.YELLOW);
            case "white"                        -> base.withColor(ChatFormatting.WHITE);

            case "bold",          "b"           -> base.withBold(true);
            case "italic",        "i",  "em"    -> base.withItalic(true);
            case "underline",     "u"           -> base.withUnderlined(true);
            case "strikethrough", "st"          -> base.withStrikethrough(true);
            case "obfuscated",    "obf"         -> base.withObfuscated(true);

            default -> {
                // parseInt takes any digit count: "#FFF" gives 0x000FFF, not a three-digit
                // shorthand.
                if (tag.startsWith("#"))            yield hexStyle(tag.substring(1), base);
                // Prefixes recurse, so "color:red" and "c:#FF8800" work, and "c:bold" applies
                // bold.
                if (tag.startsWith("color:"))       yield applyTag(tag.substring(6), base);
                if (tag.startsWith("c:"))           yield applyTag(tag.substring(2), base);
                yield null;
            }
        };
    }

    private static Style hexStyle(String hex, Style base) {
        try {
            return base.withColor(TextColor.fromRgb(Integer.parseInt(hex, 16)));
        } catch (NumberFormatException e) {
            return null;   // treated as literal text by the caller
        }
    }
}

// Stand-in for Minecraft's KeyMapping: a named key with a down state and a click count. Every
// mapping made is listed in ALL; the host's key presses reach them through set and click.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Mouse buttons share the key code space here, below GLFW's first key code. */
    public static final int MOUSE_LEFT = 0, MOUSE_RIGHT = 1, MOUSE_MIDDLE = 2;
    public static final List<KeyMapping> ALL = new ArrayList<>();
    /** Names of the mappings clicked through click(), in order. */
    public static final List<String> CLICKED = new ArrayList<>();

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }

    private final String name;
    private final InputConstants.Key defaultKey;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode) {
        this.name = name;
        this.defaultKey = new InputConstants.Key(keyCode);
        ALL.add(this);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this(name, keyCode);
    }

    public String getName() { return name; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** One press of the key: every mapping bound to it counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL) {
            if (m.defaultKey.getValue() == key.getValue()) { m.clickCount++; CLICKED.add(m.name); }
        }
    }

    /** The key goes down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL) if (m.defaultKey.getValue() == key.getValue()) m.down = down;
    }
}

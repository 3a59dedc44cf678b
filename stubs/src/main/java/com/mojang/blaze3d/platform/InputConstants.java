// Stand-in for Minecraft's InputConstants: GLFW key codes, and isKeyDown reading the window's keys
// (the keys the host holds down, or GLFW's own state on a real platform).
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_0 = GLFW.GLFW_KEY_0, KEY_9 = GLFW.GLFW_KEY_9;
    public static final int KEY_A = GLFW.GLFW_KEY_A, KEY_C = GLFW.GLFW_KEY_C, KEY_V = GLFW.GLFW_KEY_V;
    public static final int KEY_Y = GLFW.GLFW_KEY_Y, KEY_Z = GLFW.GLFW_KEY_Z;
    public static final int KEY_SPACE = GLFW.GLFW_KEY_SPACE, KEY_TAB = GLFW.GLFW_KEY_TAB;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER, KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE, KEY_DELETE = GLFW.GLFW_KEY_DELETE;
    public static final int KEY_HOME = GLFW.GLFW_KEY_HOME;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP, KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT, KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT, KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL, KEY_RCONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;
    public static final int KEY_LALT = GLFW.GLFW_KEY_LEFT_ALT, KEY_RALT = GLFW.GLFW_KEY_RIGHT_ALT;
    public static final int KEY_F1 = GLFW.GLFW_KEY_F1, KEY_F12 = GLFW.GLFW_KEY_F12;

    public enum Type { KEYSYM, MOUSE }

    public static final class Key {
        private final int value;

        public Key(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /**
     * Unlike Minecraft, whose isKeyDown asks GLFW alone, this stub first answers from the window's
     * keysDown set and asks GLFW only when the window takes real input.
     */
    public static boolean isKeyDown(Window window, int key) {
        if (window.keysDown.contains(key)) return true;
        return window.realInput() && GLFW.glfwGetKey(window.handle(), key) == GLFW.GLFW_PRESS;
    }

    private InputConstants() {}
}

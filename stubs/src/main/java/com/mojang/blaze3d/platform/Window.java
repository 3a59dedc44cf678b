// Stand-in for Minecraft's Window: a real GLFW window (GLFW's null platform when there is no
// display), its GUI-scaled size, and the keys the host holds down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public class Window {
    private final long handle;
    private final boolean realInput;
    public final Set<Integer> keysDown = new HashSet<>();
    public int guiScaledWidth, guiScaledHeight;
    public double guiScale = 1.0;
    public boolean fullscreen;

    /** visible: the normal platform and a shown window (needs a display); else the null platform. */
    public Window(int width, int height, boolean visible) {
        guiScaledWidth = width;
        guiScaledHeight = height;
        realInput = visible;
        if (!visible) GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, visible ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft stand-in", 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW could not make a window");
        if (visible) GLFW.glfwSetWindowPos(handle, 0, 0);
    }

    public long handle() { return handle; }

    public boolean realInput() { return realInput; }

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }

    public double getGuiScale() { return guiScale; }

    public void toggleFullScreen() { fullscreen = !fullscreen; }
}

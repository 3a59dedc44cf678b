// Stand-in for Minecraft's MouseHandler. The loader would inject the mod's mixins here; the host
// does that part (it calls each injected method the mixins config names before onScroll runs).
package net.minecraft.client;

public class MouseHandler {
    public double lastScroll;

    public void onScroll(long window, double xOffset, double yOffset) { lastScroll = yOffset; }
}

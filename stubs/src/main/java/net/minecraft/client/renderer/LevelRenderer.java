// Stand-in for Minecraft's LevelRenderer: counts the chunk reloads asked for.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public int reloads;

    public void resetLevelRenderData() { reloads++; }
}

// Stand-in for Minecraft's DeltaTracker: the partial tick a HUD callback is handed.
package net.minecraft.client;

public record DeltaTracker(float partialTick) {}

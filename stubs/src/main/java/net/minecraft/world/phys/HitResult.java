// Stand-in for Minecraft's HitResult: what the crosshair points at.
package net.minecraft.world.phys;

public class HitResult {}

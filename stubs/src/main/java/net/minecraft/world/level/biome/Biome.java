// Stand-in for Minecraft's Biome: only its registry key matters to the mod.
package net.minecraft.world.level.biome;

public class Biome {}

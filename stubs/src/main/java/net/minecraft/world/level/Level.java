// Stand-in for Minecraft's Level: the type a dimension key names.
package net.minecraft.world.level;

public class Level {}

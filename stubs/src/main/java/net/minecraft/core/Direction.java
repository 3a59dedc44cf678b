// Stand-in for Minecraft's Direction: the horizontal facings, named as the game names them.
package net.minecraft.core;

public enum Direction {
    SOUTH, WEST, NORTH, EAST;

    public String getName() { return name().toLowerCase(); }

    /** Yaw 0 faces south, 90 west, 180 north, 270 east. */
    public static Direction fromYRot(double yaw) {
        return values()[Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4)];
    }
}

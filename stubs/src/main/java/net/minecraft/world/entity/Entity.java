// Stand-in for Minecraft's Entity: position, velocity, rotation and a few flags, all plain state.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType type;
    private final UUID uuid = UUID.randomUUID();
    private String name;
    private double x, y, z;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private float yRot, xRot, yHeadRot;
    public int tickCount;
    public boolean horizontalCollision;
    public boolean onGround = true, inWater, inLava, passenger, climbing, crouching, sprinting;

    public Entity(EntityType type, String name) { this.type = type; this.name = name; }

    public EntityType getType() { return type; }
    public UUID getUUID() { return uuid; }
    public Component getName() { return Component.literal(name); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    /**
     * Fixed here; the game derives eye height from pose and dimensions.
     */
    public float getEyeHeight() { return 1.62f; }
    /**
     * One 0.6 by 1.8 box for every type; the game sizes it from the entity's dimensions.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public boolean onGround() { return onGround; }
    public boolean isInWater() { return inWater; }
    public boolean isInLava() { return inLava; }
    public boolean isPassenger() { return passenger; }
    public boolean onClimbable() { return climbing; }
    public boolean isCrouching() { return crouching; }
    /**
     * Crouches at once; the game's isCrouching follows the pose, which is updated later.
     */
    public void setShiftKeyDown(boolean down) { crouching = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
}

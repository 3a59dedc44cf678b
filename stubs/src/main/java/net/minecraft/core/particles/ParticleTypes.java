// Stand-in for Minecraft's ParticleTypes: the particle kinds the mod names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public record Simple(String name) implements ParticleOptions {}

    /**
     * Unlike the game's particle kinds, these are plain named records that are registered nowhere.
     */
    public static final ParticleOptions FLAME = new Simple("flame"), SMOKE = new Simple("smoke"),
        HEART = new Simple("heart"), CRIT = new Simple("crit"), ENCHANTED_HIT = new Simple("enchanted_hit"),
        PORTAL = new Simple("portal"), END_ROD = new Simple("end_rod"), CLOUD = new Simple("cloud"),
        SNOWFLAKE = new Simple("snowflake"), NOTE = new Simple("note"), BUBBLE = new Simple("bubble"),
        SPLASH = new Simple("splash"), EXPLOSION = new Simple("explosion"), FIREWORK = new Simple("firework"),
        SOUL = new Simple("soul"), ASH = new Simple("ash"), DRIPPING_LAVA = new Simple("dripping_lava"),
        CHERRY_LEAVES = new Simple("cherry_leaves");

    private ParticleTypes() {}
}

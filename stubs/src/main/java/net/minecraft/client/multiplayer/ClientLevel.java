// Stand-in for Minecraft's ClientLevel: blocks by position (air elsewhere), one biome, weather,
// one light level, clocks, the entities in it, and a record of the particles added.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    public record Particle(ParticleOptions type, double x, double y, double z) {}

    private static final Identifier BIOME_REGISTRY = Identifier.parse("worldgen/biome");
    private static final Identifier DIMENSION_REGISTRY = Identifier.parse("dimension");

    private final Block air;
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public final List<Entity> entities = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();
    public String biome = "plains";
    public String dimension = "overworld";
    public boolean raining, thundering;
    public long gameTime, clockTime;
    public int light = 15; // the sky and block light level, the same everywhere (open daylight)

    public ClientLevel(Block air) { this.air = air; }

    /**
     * Every position not set reads as air, with no height or loaded-chunk limits, unlike the game,
     * which answers from its chunks.
     */
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, air.defaultBlockState()); }

    public void setBlock(BlockPos pos, Block block) { blocks.put(pos, block.defaultBlockState()); }

    public int getMaxLocalRawBrightness(BlockPos pos) { return light; }

    public Holder<Biome> getBiome(BlockPos pos) {
        return new Holder<>(new Biome(), ResourceKey.create(BIOME_REGISTRY, Identifier.parse(biome)));
    }

    public ResourceKey<Level> dimension() { return ResourceKey.create(DIMENSION_REGISTRY, Identifier.parse(dimension)); }

    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public long getGameTime() { return gameTime; }
    public long getOverworldClockTime() { return clockTime; }

    /**
     * The game's version also leaves out spectators; this stub keeps every entity but except whose
     * box meets the given box.
     */
    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.getBoundingBox().intersects(box)) found.add(e);
        return found;
    }

    /**
     * The velocity arguments are dropped and nothing is spawned; the game hands all of them to the
     * renderer.
     */
    public void addParticle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(type, x, y, z));
    }
}

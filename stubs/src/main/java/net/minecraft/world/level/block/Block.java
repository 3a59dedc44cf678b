// Stand-in for Minecraft's Block: a block kind, registered under its id, with its light level.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public final int lightEmission;
    private final BlockState state = new BlockState(this);

    public Block(String id, int lightEmission) {
        this.lightEmission = lightEmission;
        BuiltInRegistries.BLOCK.register(Identifier.parse(id), this);
    }

    public BlockState defaultBlockState() { return state; }
}

// Stand-in for Minecraft's Block: a block kind, registered under its id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState state = new BlockState(this);

    public Block(String id) {
        BuiltInRegistries.BLOCK.register(Identifier.parse(id), this);
    }

    public BlockState defaultBlockState() { return state; }
}

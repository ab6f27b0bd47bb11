// Stand-in for Minecraft's net.minecraft.world.level.block.Block (not the real class): a block type with
// one state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState state = new BlockState(this);

    public BlockState defaultBlockState() { return state; }
}

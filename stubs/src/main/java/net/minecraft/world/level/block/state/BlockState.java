// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (not the real class): the
// state of a block at a position.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean is(Block b) { return block == b; }

    /** Solid for redstone: every block but air. */
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return block != Blocks.AIR; }
}

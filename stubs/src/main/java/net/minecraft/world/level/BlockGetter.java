// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter (not the real interface): where blocks are read
// from; only a parameter type here.
package net.minecraft.world.level;

public interface BlockGetter {
}

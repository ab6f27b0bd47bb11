// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (not the real class): the
// item and block registries, filled by Items and Blocks.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        // Loading the holders fills the registries before anyone reads them.
        Items.bootstrap();
        Blocks.bootstrap();
    }
}

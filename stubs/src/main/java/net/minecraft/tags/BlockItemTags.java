// Stand-in for Minecraft's net.minecraft.tags.BlockItemTags (not the real class): tags named for both
// blocks and items; only the item side is kept.
package net.minecraft.tags;

import net.minecraft.world.item.Item;

public final class BlockItemTags {
    public static final BlockItemTag LANTERNS = new BlockItemTag(ItemTags.create("lanterns"));

    public record BlockItemTag(TagKey<Item> item) {}
}

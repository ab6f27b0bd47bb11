// Stand-in for Minecraft's net.minecraft.tags.ItemTags (not the real class): the tool tags; Items
// fills them.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> HOES = create("hoes");

    static TagKey<Item> create(String name) { return new TagKey<>(Identifier.withDefaultNamespace(name)); }
}

// Stand-in for Minecraft's net.minecraft.world.item.Items (not the real class): the vanilla items the
// sessions hold, registered with their tags.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;

public final class Items {
    public static final Item AIR = register("air", new Item(ItemUseAnimation.NONE));
    public static final Item STICK = plain("stick");
    public static final Item ARROW = plain("arrow");
    public static final Item POPPY = plain("poppy");
    public static final Item LANTERN = tagged("lantern", BlockItemTags.LANTERNS.item());
    public static final Item SOUL_LANTERN = tagged("soul_lantern", BlockItemTags.LANTERNS.item());
    public static final Item IRON_SWORD = tagged("iron_sword", ItemTags.SWORDS);
    public static final Item DIAMOND_SWORD = tagged("diamond_sword", ItemTags.SWORDS);
    public static final Item IRON_PICKAXE = tagged("iron_pickaxe", ItemTags.PICKAXES);
    public static final Item DIAMOND_PICKAXE = tagged("diamond_pickaxe", ItemTags.PICKAXES);
    public static final Item IRON_AXE = tagged("iron_axe", ItemTags.AXES);
    public static final Item DIAMOND_AXE = tagged("diamond_axe", ItemTags.AXES);
    public static final Item WOODEN_SHOVEL = tagged("wooden_shovel", ItemTags.SHOVELS);
    public static final Item IRON_SHOVEL = tagged("iron_shovel", ItemTags.SHOVELS);
    public static final Item WOODEN_HOE = tagged("wooden_hoe", ItemTags.HOES);
    public static final Item WOODEN_SPEAR = register("wooden_spear", new Item(ItemUseAnimation.SPEAR));
    public static final Item TRIDENT = register("trident", new Item(ItemUseAnimation.TRIDENT));
    public static final Item MACE = plain("mace");
    /**
     * Bow, shield, trident and the like are plain Item objects that carry only a use animation,
     * unlike Minecraft, which gives them their own item classes.
     */
    public static final Item BOW = register("bow", new Item(ItemUseAnimation.BOW));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem());
    public static final Item SHIELD = register("shield", new Item(ItemUseAnimation.BLOCK));
    public static final Item SPYGLASS = register("spyglass", new Item(ItemUseAnimation.SPYGLASS));
    public static final Item GOAT_HORN = register("goat_horn", new Item(ItemUseAnimation.TOOT_HORN));
    public static final Item BRUSH = register("brush", new Item(ItemUseAnimation.BRUSH));
    public static final Item BREAD = register("bread", new Item(ItemUseAnimation.EAT));
    public static final Item POTION = register("potion", new Item(ItemUseAnimation.DRINK));
    public static final Item FILLED_MAP = register("filled_map", new MapItem());

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), item);
    }

    private static Item plain(String name) { return register(name, new Item(ItemUseAnimation.NONE)); }

    /**
     * Tag membership is fixed at registration here, unlike Minecraft, where item tags are loaded
     * from data and bound to the registry.
     */
    private static Item tagged(String name, TagKey<Item> tag) {
        Item item = plain(name);
        tag.add(item);
        return item;
    }

    /** Makes sure the items above are registered. */
    public static void bootstrap() {}
}

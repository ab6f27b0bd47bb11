// Stand-in for Minecraft's net.minecraft.world.item.Item (not the real class): an item type and its use
// animation.
package net.minecraft.world.item;

public class Item {
    private final ItemUseAnimation useAnimation;

    public Item(ItemUseAnimation useAnimation) {
        this.useAnimation = useAnimation;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) { return useAnimation; }
}

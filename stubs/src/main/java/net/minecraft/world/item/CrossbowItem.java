// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem (not the real class).
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem() {
        super(ItemUseAnimation.CROSSBOW);
    }
}

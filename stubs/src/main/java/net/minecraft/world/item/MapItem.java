// Stand-in for Minecraft's net.minecraft.world.item.MapItem (not the real class).
package net.minecraft.world.item;

public class MapItem extends Item {
    public MapItem() {
        super(ItemUseAnimation.NONE);
    }
}

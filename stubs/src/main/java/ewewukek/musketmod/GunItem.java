// Stand-in for Musket Mod's ewewukek.musketmod.GunItem (not the real one): a gun item.
package ewewukek.musketmod;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;

public class GunItem extends Item {
    public GunItem() {
        super(ItemUseAnimation.NONE);
    }
}

// Stand-in for Musket Mod's ewewukek.musketmod.ClientUtilities (not the real one): when a gun is aimed.
package ewewukek.musketmod;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ClientUtilities {
    /** A gun aims while its holder is using it in that hand. */
    public static boolean shouldAim(LivingEntity entity, ItemStack stack, InteractionHand hand) {
        return stack.getItem() instanceof GunItem && entity.isUsingItem() && entity.getUsedItemHand() == hand;
    }
}

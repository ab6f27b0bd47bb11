// Stand-in for Musket Mod's ewewukek.musketmod.ClientUtilities (not the real one): when a gun is aimed.
package ewewukek.musketmod;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ClientUtilities {
    /** A gun aims while it is held in that hand and loaded (a charged projectile on the stack). */
    public static boolean shouldAim(LivingEntity entity, ItemStack stack, InteractionHand hand) {
        var loaded = stack.get(DataComponents.CHARGED_PROJECTILES);
        return stack.getItem() instanceof GunItem && entity.getItemInHand(hand) == stack
                && loaded != null && !loaded.isEmpty();
    }
}

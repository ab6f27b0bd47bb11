// Stand-in for Better Combat's net.bettercombat.logic.WeaponRegistry (not the real one): weapon attributes per item.
package net.bettercombat.logic;

import java.util.HashMap;
import java.util.Map;

import net.bettercombat.api.WeaponAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class WeaponRegistry {
    private static final Map<Item, WeaponAttributes> BY_ITEM = new HashMap<>();

    /** Makes {@code item} a Better Combat weapon (null attributes unregister it). */
    public static void register(Item item, WeaponAttributes attributes) {
        if (attributes == null) BY_ITEM.remove(item);
        else BY_ITEM.put(item, attributes);
    }

    /** The stack's weapon attributes; null for an empty stack or a non-weapon. */
    public static WeaponAttributes getAttributes(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : BY_ITEM.get(stack.getItem());
    }
}

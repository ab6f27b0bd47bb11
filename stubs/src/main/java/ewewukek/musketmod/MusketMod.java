// Stand-in for Musket Mod's initializer (not the real one): registers its gun item when the mod loads.
package ewewukek.musketmod;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MusketMod {
    /** Registers {@code musketmod:musket}; the host calls it when the mod is loaded. */
    public static void init() {
        BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath("musketmod", "musket"), new GunItem());
    }
}

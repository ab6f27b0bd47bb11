// Stand-in for Minecraft's net.minecraft.core.component.DataComponents (not the real class).
package net.minecraft.core.component;

import net.minecraft.world.item.component.ChargedProjectiles;

public final class DataComponents {
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES =
            new DataComponentType<>("charged_projectiles");
}

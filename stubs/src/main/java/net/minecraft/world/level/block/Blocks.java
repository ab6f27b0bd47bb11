// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (not the real class): the few blocks
// the sessions place.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block SLIME_BLOCK = register("slime_block");

    private static Block register(String name) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), new Block());
    }

    /** Makes sure the blocks above are registered. */
    public static void bootstrap() {}
}

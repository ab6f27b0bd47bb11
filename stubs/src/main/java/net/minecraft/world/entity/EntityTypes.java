// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes (not the real class): the entity kinds
// the host renders.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Player> PLAYER = new EntityType<>(Identifier.withDefaultNamespace("player"));
}

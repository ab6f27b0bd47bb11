// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (not the real class): a kind of entity.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;

public final class EntityType<T extends Entity> {
    private final Identifier id;

    public EntityType(Identifier id) {
        this.id = id;
    }

    public static Identifier getKey(EntityType<?> type) { return type.id; }

    @Override public String toString() { return id.toString(); }
}

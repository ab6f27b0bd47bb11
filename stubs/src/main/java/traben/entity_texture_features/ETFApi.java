// Stand-in for Entity Texture Features' traben.entity_texture_features.ETFApi (not the real one): per-entity texture variants.
package traben.entity_texture_features;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public final class ETFApi {
    /** Variant texture per entity UUID; entities without one keep the texture asked about. */
    public static final Map<UUID, Identifier> variants = new HashMap<>();
    /** Emissive texture per entity UUID; absent means none. */
    public static final Map<UUID, Identifier> emissives = new HashMap<>();

    public static Identifier getCurrentETFVariantTextureOfEntity(Entity entity, Identifier vanilla) {
        return variants.getOrDefault(entity.getUUID(), vanilla);
    }

    public static Identifier getCurrentETFEmissiveTextureOfEntityOrNull(Entity entity, Identifier vanilla) {
        return emissives.get(entity.getUUID());
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperties
// (not the real class): the condition types item models may name.
package net.minecraft.client.renderer.item.properties.conditional;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class ConditionalItemModelProperties {
    public static final IdMapper ID_MAPPER = new IdMapper();

    public static final class IdMapper {
        private final Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> byId = new LinkedHashMap<>();

        public void put(Identifier id, MapCodec<? extends ConditionalItemModelProperty> codec) { byId.put(id, codec); }

        /** The codec named so, or null. */
        public MapCodec<? extends ConditionalItemModelProperty> get(Identifier id) { return byId.get(id); }
    }
}

/*
 * Conditional item model property that reports whether the procedural lantern animation is
 * enabled, ignoring the stack, level, entity, seed, and display context. It is a singleton whose
 * unit codec carries no fields. registerFabric maps ID to that codec in the conditional property
 * registry, so item model definitions can refer to it by ID.
 */
package com.seldania.smoothplayeranimations.render;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperties;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item model condition that is true while the procedural lantern animation is
 * enabled in the config.
 */
public final class LanternItemModelProperty implements ConditionalItemModelProperty {
    public static final Identifier ID = SmoothAnim.id("lantern_animation");
    public static final LanternItemModelProperty INSTANCE = new LanternItemModelProperty();
    /**
     * The unit codec always decodes to the shared INSTANCE and encodes nothing.
     */
    public static final MapCodec<LanternItemModelProperty> CODEC =
            MapCodec.unit(INSTANCE);

    private LanternItemModelProperty() {
    }

    /**
     * The config is read on every evaluation, so toggling either flag changes which model branch
     * is chosen the next time the model is resolved.
     */
    private static boolean enabled() {
        SmoothAnimConfig config = SmoothAnimConfig.get();
        return config.enabled && config.procedural.lanternAnimation;
    }

    @Override
    public boolean get(ItemStack stack, ClientLevel level, LivingEntity entity,
                       int seed, ItemDisplayContext displayContext) {
        return enabled();
    }

    @Override
    public MapCodec<? extends ConditionalItemModelProperty> type() {
        return CODEC;
    }

    public static void registerFabric() {
        // Registering under ID lets definitions that name this condition decode to CODEC. It needs
        // to happen before those definitions are parsed.
        ConditionalItemModelProperties.ID_MAPPER.put(ID, CODEC);
    }
}

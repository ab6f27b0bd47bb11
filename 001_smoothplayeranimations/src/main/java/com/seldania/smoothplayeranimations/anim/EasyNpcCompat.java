package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;

import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/**
 * Optional compatibility probe for Easy NPC, whose NPC entities may render with the player model.
 *
 * <p>Every living-entity renderer is offered once as it registers its layers; the Easy NPC entity
 * types whose renderer carries a {@link PlayerModel} are recorded and reported on the first active
 * tick. Inert when Easy NPC is absent.</p>
 */
public final class EasyNpcCompat {
    private static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("easy_npc");
    private static final Set<Identifier> PLAYER_MODEL_TYPES = new LinkedHashSet<>();
    private static boolean reported;

    private EasyNpcCompat() {}

    /** Records an Easy NPC entity type whose renderer uses the player model. */
    public static void onRenderer(EntityType<?> entityType, LivingEntityRenderer<?, ?, ?> renderer) {
        if (!PRESENT || entityType == null || renderer == null) return;
        Identifier id = EntityType.getKey(entityType);
        if ("easy_npc".equals(id.getNamespace()) && renderer.getModel() instanceof PlayerModel) {
            PLAYER_MODEL_TYPES.add(id);
        }
    }

    /** Reports the recorded renderers once, on the first active tick. */
    public static void tick(Minecraft mc) {
        if (!PRESENT || reported) return;
        reported = true;
        SmoothAnim.LOGGER.info("Easy NPC detected; NPC types rendered with the player model: {}",
                PLAYER_MODEL_TYPES);
    }
}

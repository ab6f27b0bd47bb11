/*
 * Starts a game with Easy NPC reported as loaded and fires the living-entity render-layer callback
 * for two easy_npc types, one built on a PlayerModel and one on a plain object. It captures
 * standard error across three ticks to check that the compat log line lists only the player-model
 * type and appears exactly once.
 */
package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The Easy NPC types rendered with the player model are reported once, on the first active tick. */
class EasyNpcCompatTest {
    @Test
    void reportsEasyNpcPlayerModelTypesOnce() {
        Game game = new Game("easy_npc"); // the host already offered the player's own renderer
        renderer("easy_npc:humanoid", new PlayerModel());
        // This model is not a PlayerModel, so the type is left out of the report.
        renderer("easy_npc:fairy", new Object());
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log line goes to standard error, so it is redirected for the ticks and restored in
        // finally even if a tick throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            game.run("tick 3");
        } finally {
            System.setErr(err);
        }
        String out = log.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Easy NPC detected; NPC types rendered with the player model: [easy_npc:humanoid]"), out);
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences, which must be one after three ticks.
        assertEquals(1, out.split("Easy NPC detected", -1).length - 1, out);
    }

    /** Fires the render-layer callback as the host does for each living-entity renderer it builds. */
    private static void renderer(String type, Object model) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(
                new EntityType<LivingEntity>(Identifier.tryParse(type)),
                new LivingEntityRenderer<>(context, model), layer -> { }, context);
    }
}

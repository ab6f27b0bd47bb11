package com.seldania.smoothplayeranimations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.ModifierLayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperties;

import org.junit.jupiter.api.Test;

/** Fabric loads the mod from fabric.mod.json and its client entrypoint registers everything, and reloads. */
class SmoothAnimClientTest {
    @Test
    void loadsFromModJsonAndRegistersLayersConfigAndHooks() {
        Game game = new Game().run("player steve 0 64 0", "tick", "frame");
        assertTrue(FabricLoader.getInstance().isModLoaded("smoothplayeranimations"));
        List<String> layers = PlayerAnimationAccess.getPlayerAnimManager(game.host.player("steve"))
                .layersById().keySet().stream().map(Object::toString).toList();
        assertEquals(List.of("smoothplayeranimations:lower_body", "smoothplayeranimations:lean",
                "smoothplayeranimations:lantern_physics", "smoothplayeranimations:upper_body"), layers);
        assertTrue(Files.exists(game.gameDir.resolve("config/smoothplayeranimations.json")));
        assertNotNull(ConditionalItemModelProperties.ID_MAPPER.get(SmoothAnim.id("lantern_animation")));
        String out = game.output();
        // The reload listener ran (rules loaded) and the tick handler played the idle clip.
        assertTrue(out.contains("steve lower_body -> smoothplayeranimations:idle"), out);
        assertTrue(out.contains("layer FaceOverlayLayer"), out);
    }

    /** A resource reload re-reads rules, the clip gate and clip lengths, and resets players next tick. */
    @Test
    void reloadRereadsRulesGateAndLengthsAndResetsPlayers() {
        Game game = new Game().run("player steve 0 64 0", "tick 3", "swing steve main", "tick 10");
        // The built-in punch lasts 6 ticks, so it fades out in one.
        assertTrue(game.output().contains("steve upper_body -> none (fade 1)"));
        SmoothAnimConfig.get().procedural.cemAnimation = false;
        game.run("tick", "swing steve main", "tick 10");
        assertFalse(game.output().contains("smoothplayeranimations:punch"));
        // The pack overrides punch.json with a 20-tick punch and adds a stick HOLD rule.
        game.run("pack " + Path.of("src/test/resources/anims/reload").toAbsolutePath(), "reload", "tick");
        // The players were reset: the idle upper body was cleared too.
        assertTrue(game.output().contains("steve upper_body -> none (fade 2)"));
        game.run("swing steve main", "tick 25");
        String out = game.output();
        assertTrue(out.contains("steve upper_body -> smoothplayeranimations:punch"), out);
        assertTrue(out.contains("steve upper_body -> none (fade 4)"), out);
        game.run("hold steve main stick", "tick");
        assertEquals("smoothplayeranimations:reload_hold", game.layer("steve", "upper_body"));
    }

    /** A player past 48 blocks is cleared once; disabling the mod or switching CEM clears everyone. */
    @Test
    void clearsCulledPlayersOnceAndAllOnDisableOrCemToggle() {
        Game game = new Game().run("player steve 0 64 0", "player alex 10 64 0", "tick 3");
        assertEquals("smoothplayeranimations:idle", game.layer("alex", "lower_body"));
        game.host.player("alex").setPos(60, 64, 0);
        game.run("tick");
        assertEquals("none", game.layer("alex", "lower_body"));
        long cleared = changes(game, "alex", "lower_body");
        game.run("tick 3");
        assertEquals(cleared, changes(game, "alex", "lower_body"));
        assertEquals("smoothplayeranimations:idle", game.layer("steve", "lower_body"));

        SmoothAnimConfig.get().enabled = false;
        game.run("tick");
        assertEquals("none", game.layer("steve", "lower_body"));
        SmoothAnimConfig.get().enabled = true;
        game.run("tick");
        assertEquals("smoothplayeranimations:idle", game.layer("steve", "lower_body"));

        long upper = changes(game, "steve", "upper_body");
        game.run("tick");
        assertEquals(upper, changes(game, "steve", "upper_body"));
        SmoothAnimConfig.get().procedural.cemAnimation = false;
        game.run("tick");
        assertTrue(changes(game, "steve", "upper_body") > upper);
    }

    private static long changes(Game game, String player, String layer) {
        return ((ModifierLayer<?>) PlayerAnimationAccess.getPlayerAnimationLayer(game.host.player(player),
                SmoothAnim.id(layer))).changeCount();
    }
}

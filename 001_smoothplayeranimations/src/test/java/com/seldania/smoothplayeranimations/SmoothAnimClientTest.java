package com.seldania.smoothplayeranimations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperties;

import org.junit.jupiter.api.Test;

/** J1: Fabric loads the mod from fabric.mod.json and its client entrypoint registers everything. */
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
}

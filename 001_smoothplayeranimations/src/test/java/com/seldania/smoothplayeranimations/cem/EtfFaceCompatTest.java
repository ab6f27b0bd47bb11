package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seldania.smoothplayeranimations.Game;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import traben.entity_texture_features.ETFApi;
import traben.entity_texture_features.features.ETFManager;
import traben.entity_texture_features.features.player.ETFPlayerTexture;

/** The face overlay draws with the texture ETF renders on the player, and ETF's emissive pairing. */
class EtfFaceCompatTest {
    @Test
    void faceOverlayUsesEtfTextures() {
        // cem/jem_pack: a head-mounted "eyes" box, so the face overlay submits.
        Game game = new Game("entity_texture_features").run("pack src/test/resources/cem/jem_pack", "reload",
                "player steve 0 64 0", "tick 5");
        UUID steve = game.host.player("steve").getUUID();
        assertEquals(List.of("minecraft:textures/entity/player/wide/steve.png"), textures(game));

        ETFManager.getInstance().playerTextures.put(steve, new ETFPlayerTexture(
                Identifier.tryParse("etf:skins/blue.png"), Identifier.tryParse("etf:skins/blue_e.png")));
        assertEquals(List.of("etf:skins/blue.png", "etf:skins/blue_e.png"), textures(game));

        // No player texture: ETF's variant of the entity, with no emissive.
        ETFManager.getInstance().playerTextures.clear();
        ETFApi.variants.put(steve, Identifier.tryParse("etf:skins/red.png"));
        assertEquals(List.of("etf:skins/red.png"), textures(game));
    }

    /** One frame; the textures of what the face overlay submitted, in order. */
    private static List<String> textures(Game game) {
        game.run("frame");
        return game.host.lastSubmitted.submissions().stream().map(s -> s.renderType().texture().toString()).toList();
    }
}

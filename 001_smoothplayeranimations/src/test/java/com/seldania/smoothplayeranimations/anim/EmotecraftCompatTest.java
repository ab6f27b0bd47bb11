/*
 * Adds an EmotePlayer beside a plain player and lets them settle on idle, with a held-lantern pose
 * for the emote player. It then sets and clears that player's emote to check that only its lower
 * and upper layers are released and that idle returns afterwards.
 */
package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seldania.smoothplayeranimations.Game;

import io.github.kosmx.emotes.main.mixinFunctions.EmotePlayer;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** While Emotecraft plays an emote on a player, that player's layers are released. */
class EmotecraftCompatTest {
    @Test
    void emoteReleasesTheLayers() {
        Game game = new Game().run("player steve 0 64 0");
        EmotePlayer alex = new EmotePlayer(Minecraft.getInstance().level, "alex");
        alex.setPos(2, 64, 0);
        game.host.addPlayer("alex", alex);
        game.run("hold alex main lantern", "tick 5");
        assertEquals("smoothplayeranimations:idle", game.layer("alex", "lower_body"));
        assertEquals("smoothplayeranimations:hold_lantern", game.layer("alex", "upper_body"));
        alex.emote = "wave";
        game.run("tick");
        assertEquals("none", game.layer("alex", "lower_body"));
        assertEquals("none", game.layer("alex", "upper_body"));
        // steve has no emote, so his layers stay as they are; the release is per player.
        assertEquals("smoothplayeranimations:idle", game.layer("steve", "lower_body"));
        alex.emote = null;
        game.run("tick 5");
        assertEquals("smoothplayeranimations:idle", game.layer("alex", "lower_body"));
    }
}

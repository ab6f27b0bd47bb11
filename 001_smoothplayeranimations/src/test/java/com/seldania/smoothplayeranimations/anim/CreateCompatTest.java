/*
 * Starts a game with Create reported as loaded and gets a player walking. It then adds the
 * player's UUID to the skyhook renderer's hanging set and removes it again, to check that the
 * lower-body layer is cleared while the player hangs and the walking clip returns afterwards.
 */
package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seldania.smoothplayeranimations.Game;
import com.simibubi.create.foundation.render.PlayerSkyhookRenderer;

import org.junit.jupiter.api.Test;

/** A player hanging from a Create skyhook is handed back to vanilla, then animated again. */
class CreateCompatTest {
    @Test
    void skyhookHangingPlayerIsHandedBack() {
        Game game = new Game("create").run("player steve 0 64 0", "set steve move=0,1 velocity=0.2,0,0", "tick 5");
        assertEquals("smoothplayeranimations:walking", game.layer("steve", "lower_body"));
        PlayerSkyhookRenderer.hangingPlayers.add(game.host.player("steve").getUUID());
        game.run("tick");
        assertEquals("none", game.layer("steve", "lower_body"));
        PlayerSkyhookRenderer.hangingPlayers.clear();
        // Five ticks give the tick handler time to reinstall the walking clip.
        game.run("tick 5");
        assertEquals("smoothplayeranimations:walking", game.layer("steve", "lower_body"));
    }
}

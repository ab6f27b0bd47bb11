/*
 * Runs two players, steve and alex, with the sittingplus compat active. It then sets and clears
 * the animation on Sitting+'s static sit player, checking which clip each player's lower_body
 * layer holds after each step.
 */
package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.saltywater.sittingplus.SittingPlusClient;
import com.seldania.smoothplayeranimations.Game;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;

import org.junit.jupiter.api.Test;

/** The local player sitting with Sitting+ is handed back to vanilla; other players are not. */
class SittingPlusCompatTest {
    @Test
    void localSitterIsHandedBack() {
        Game game = new Game("sittingplus").run("player steve 0 64 0", "player alex 2 64 0", "tick 5");
        // A non-null animation counts as sitting; one tick later only steve's layer reads none, so
        // steve stands as the local player here.
        SittingPlusClient.sitAnimationPlayer.setAnimation(new KeyframeAnimationPlayer(40));
        game.run("tick");
        assertEquals("none", game.layer("steve", "lower_body"));
        assertEquals("smoothplayeranimations:idle", game.layer("alex", "lower_body"));
        SittingPlusClient.sitAnimationPlayer.setAnimation(null);
        // Five ticks after clearing it, steve is back on the mod's idle clip.
        game.run("tick 5");
        assertEquals("smoothplayeranimations:idle", game.layer("steve", "lower_body"));
    }
}

/*
 * Mounts one player on a horse and then a boat, changing speed and paddle input, and reads the
 * lower-body clip after each change.
 */
package com.seldania.smoothplayeranimations.state.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seldania.smoothplayeranimations.Game;

import org.junit.jupiter.api.Test;

/** Riding clips on the lower-body layer: horse idle and moving, boat idle, paddling and turns. */
class RidingAnimationsTest {
    private static final String NS = "smoothplayeranimations:";

    @Test
    void horseAndBoatClipsFollowTheRide() {
        Game game = new Game().run("player steve 0 64 0", "tick 3", "ride steve horse", "tick");
        assertEquals(NS + "horse_riding_idle", game.layer("steve", "lower_body"));
        // A speed of 0.2 along x turns horse_riding_idle into horse_riding on the next tick.
        game.run("set steve velocity=0.2,0,0", "tick");
        assertEquals(NS + "horse_riding", game.layer("steve", "lower_body"));
        // Speed is zeroed before boarding the boat, so the first boat clip is idle.
        game.run("set steve velocity=0,0,0", "ride steve boat", "tick 3");
        assertEquals(NS + "boat_idle", game.layer("steve", "lower_body"));
        // Both paddle flags set give boat_backward.
        game.run("paddle steve true true", "tick");
        assertEquals(NS + "boat_backward", game.layer("steve", "lower_body"));
        // The first flag alone gives boat_turn_right and the second alone boat_turn_left, each
        // three ticks in.
        game.run("paddle steve true false", "tick 3");
        assertEquals(NS + "boat_turn_right", game.layer("steve", "lower_body"));
        game.run("paddle steve false true", "tick 3");
        assertEquals(NS + "boat_turn_left", game.layer("steve", "lower_body"));
    }
}

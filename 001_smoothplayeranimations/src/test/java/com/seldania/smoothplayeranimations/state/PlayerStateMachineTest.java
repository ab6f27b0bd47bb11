/*
 * Steps one player through idle, walking, running, a jump and a landing, reading the lower-body
 * clip after each change, then shows that a state disabled in the config empties the layer.
 */
package com.seldania.smoothplayeranimations.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seldania.smoothplayeranimations.Game;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import org.junit.jupiter.api.Test;

/** The locomotion clip on the lower-body layer follows the player's state each tick. */
class PlayerStateMachineTest {
    @Test
    void locomotionClipFollowsState() {
        Game game = new Game().run("player steve 0 64 0", "tick 3");
        assertEquals("smoothplayeranimations:idle", game.layer("steve", "lower_body"));
        // Forward input at ground speed 0.2 gives walking; sprinting at 0.28 gives running.
        game.run("set steve move=0,1 velocity=0.2,0,0", "tick 5");
        assertEquals("smoothplayeranimations:walking", game.layer("steve", "lower_body"));
        game.run("set steve sprinting=true velocity=0.28,0,0", "tick 5");
        assertEquals("smoothplayeranimations:running", game.layer("steve", "lower_body"));
        // Leaving the ground at 0.42 upward with the jump flag set reads as jump_first two ticks
        // in.
        game.run("set steve sprinting=false velocity=0,0.42,0 ground=false jump=true", "tick 2");
        assertEquals("smoothplayeranimations:jump_first", game.layer("steve", "lower_body"));
        // Ten grounded, still ticks bring idle back.
        game.run("set steve move=0,0 velocity=0,0,0 ground=true jump=false", "tick 10");
        assertEquals("smoothplayeranimations:idle", game.layer("steve", "lower_body"));
    }

    @Test
    void stateTurnedOffInConfigHandsTheBodyBack() {
        Game game = new Game().run("player steve 0 64 0", "tick 3");
        game.run("set steve crouching=true", "tick 5");
        assertEquals("smoothplayeranimations:sneak_idle", game.layer("steve", "lower_body"));
        // With sneak off, the crouching player's layer reports none from the next tick on, not
        // some other clip, and no reload is needed.
        SmoothAnimConfig.get().animations.sneak = false;
        game.run("tick");
        assertEquals("none", game.layer("steve", "lower_body"));
    }
}

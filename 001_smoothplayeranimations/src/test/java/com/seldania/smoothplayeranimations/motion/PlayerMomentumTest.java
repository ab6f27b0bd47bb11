package com.seldania.smoothplayeranimations.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seldania.smoothplayeranimations.Game;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import org.junit.jupiter.api.Test;

/** Stopping a sprint plays the skid and pushes the local player on along the run. */
class PlayerMomentumTest {
    @Test
    void sprintStopPushesAlongTheRun() {
        Game game = new Game().run("player steve 0 64 0", "tick 3");
        SmoothAnimConfig.get().animations.sprintStop = true;
        game.run("set steve move=0,1 sprinting=true velocity=0.3,0,0", "tick 8",
                "set steve move=0,0 sprinting=false", "tick");
        assertEquals("smoothplayeranimations:sprint_stop", game.layer("steve", "lower_body"));
        assertEquals(0.6, game.host.player("steve").getDeltaMovement().x, 1e-6);
        assertEquals(0.0, game.host.player("steve").getDeltaMovement().z, 1e-6);
        // One skid per stop: the 16-tick clip less the 4-tick hand-off, then idle.
        game.run("set steve velocity=0,0,0", "tick 11");
        assertEquals("smoothplayeranimations:sprint_stop", game.layer("steve", "lower_body"));
        game.run("tick");
        assertEquals("smoothplayeranimations:idle", game.layer("steve", "lower_body"));
    }
}

/*
 * Runs one player through a steady turn while moving forward and then through a drop and a
 * landing, reading the body's posed roll and vertical scale after each.
 */
package com.seldania.smoothplayeranimations.pose;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import org.junit.jupiter.api.Test;

/** The lean layer rolls the body into turns and squashes it on a hard landing. */
class PoseComposerTest {
    @Test
    void bodyLeansIntoTurnsAndSquashesOnLanding() {
        // Yaw rises by 10 each tick over three moving ticks, a steady turn that must bring the
        // roll below -2.5.
        Game game = new Game().run("player steve 0 64 0", "tick 3", "set steve move=0,1 velocity=0,0,0.2",
                "set steve yaw=10", "tick", "set steve yaw=20", "tick", "set steve yaw=30", "tick");
        float roll = game.pose("steve", "body", "rot")[2];
        assertTrue(roll < -2.5f, "roll " + roll);
        SmoothAnimConfig.get().procedural.bodyJelly = true;
        // With bodyJelly on, four airborne ticks at -0.6 downward and then two grounded ticks make
        // the landing whose y scale must drop below 0.97.
        game.run("set steve move=0,0 velocity=0,-0.6,0 ground=false", "tick 4",
                "set steve velocity=0,0,0 ground=true", "tick 2");
        float squash = game.pose("steve", "body", "scale")[1];
        assertTrue(squash < 0.97f, "scale y " + squash);
    }
}

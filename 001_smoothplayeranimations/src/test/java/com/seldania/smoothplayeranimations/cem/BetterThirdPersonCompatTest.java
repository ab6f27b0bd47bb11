/*
 * Checks that a yaw turn while moving leans the body in the frame output. It then sets Better
 * Third Person's customCamera flag and checks that a later turn leaves the body upright.
 */
package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import io.socol.betterthirdperson.BetterThirdPerson;

import org.junit.jupiter.api.Test;

/** While Better Third Person's camera owns the local player's yaw, the body does not lean into turns. */
class BetterThirdPersonCompatTest {
    /**
     * The body line printed with no offset and no rotation; its absence means the body leans.
     */
    private static final String UPRIGHT = "body pos(0.00 0.00 0.00) rot(0.0 0.0 0.0)";

    @Test
    void noLeanWhileCustomCameraOwnsYaw() {
        // Sideways velocity plus a 20 degree yaw change one tick before the frame gives the body a
        // turn to lean into.
        Game game = new Game("betterthirdperson").run("player steve 0 64 0",
                "set steve move=0,1 velocity=0.2,0,0", "tick 5", "set steve yaw=20", "tick", "frame");
        String out = game.output();
        assertFalse(out.contains(UPRIGHT), out);
        BetterThirdPerson.getCameraManager().customCamera = true;
        // Ten ticks let the earlier lean settle before the second, 40 degree turn is made.
        game.run("tick 10", "set steve yaw=40", "tick", "frame");
        out = game.output();
        assertTrue(out.contains(UPRIGHT), out);
    }
}

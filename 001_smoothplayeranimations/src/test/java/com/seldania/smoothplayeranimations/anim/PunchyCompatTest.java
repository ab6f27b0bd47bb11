/*
 * Runs a scripted game up to one rendered frame with the compat/poses pack, then sets and clears
 * Punchy's static renderingHands flag. After each step it checks the head line of the frame
 * output: turned 20 degrees before, zeroed while the flag is set, and turned again after.
 */
package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import org.junit.jupiter.api.Test;

import punchy.client.render.HandRenderBobContext;

/** While Punchy draws the first-person hands, the mod's layers pose nothing. */
class PunchyCompatTest {
    @Test
    void layersInactiveWhileHandsRender() {
        // compat/poses: idle turns the head 20 degrees.
        Game game = new Game().run("pack src/test/resources/compat/poses", "reload", "player steve 0 64 0",
                "tick 10", "frame");
        assertTrue(game.output().contains("head pos(0.00 0.00 0.00) rot(20.0 0.0 0.0)"));
        // Each frame reads the flag as it stands, so the frame that follows shows the change.
        HandRenderBobContext.renderingHands = true;
        game.run("frame");
        String out = game.output();
        assertTrue(out.contains("head pos(0.00 0.00 0.00) rot(0.0 0.0 0.0)"), out);
        // The flag is static, so it is cleared here before the last check and before anything else
        // in the same JVM reads it.
        HandRenderBobContext.renderingHands = false;
        game.run("frame");
        assertTrue(game.output().contains("head pos(0.00 0.00 0.00) rot(20.0 0.0 0.0)"));
    }
}

/*
 * Idles one player long enough for a fidget, then gives them a poppy and checks the order of the
 * held-item idle clips in the printed layer changes.
 */
package com.seldania.smoothplayeranimations.state;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import org.junit.jupiter.api.Test;

/** Standing still brings idle fidgets; a held poppy brings its intro, then its loop. */
class IdleBehaviorControllerTest {
    @Test
    void fidgetsAndHeldItemIdle() {
        // 700 still ticks give an idle_special_ clip time to start; only the id's prefix is
        // checked.
        Game game = new Game().run("player steve 0 64 0", "tick 700");
        assertTrue(game.output().contains("steve lower_body -> smoothplayeranimations:idle_special_"));
        game.run("hold steve main poppy", "tick 130");
        String out = game.output();
        int intro = out.indexOf("steve lower_body -> smoothplayeranimations:idle_item_rose_intro");
        assertTrue(intro >= 0, out);
        // The loop's start line must come after the intro's.
        assertTrue(out.indexOf("steve lower_body -> smoothplayeranimations:idle_item_rose_loop") > intro, out);
    }
}

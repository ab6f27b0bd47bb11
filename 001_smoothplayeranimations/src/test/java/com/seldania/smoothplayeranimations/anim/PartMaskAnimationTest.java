package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** When the arms are yielded the running base clip is masked in place to body, legs, torso and head. */
class PartMaskAnimationTest {
    @Test
    void baseClipYieldsTheArmsInPlace() {
        // The pack's idle turns right_arm 40 and right_leg 20 degrees.
        Game game = new Game().run("pack " + Path.of("src/test/resources/anims/mask").toAbsolutePath(), "reload",
                "player steve 0 64 0", "tick 6");
        assertEquals(40f, game.pose("steve", "right_arm", "rot")[0], 0.1f);
        game.output();
        // A swing whose category is off in the config (mace) yields the arms.
        game.run("hold steve main mace", "swing steve main", "tick");
        assertTrue(game.output().contains("steve lower_body -> PartMaskAnimation (fade 0)"));
        assertEquals(0f, game.pose("steve", "right_arm", "rot")[0], 0.1f);
        assertEquals(20f, game.pose("steve", "right_leg", "rot")[0], 0.1f);
    }
}

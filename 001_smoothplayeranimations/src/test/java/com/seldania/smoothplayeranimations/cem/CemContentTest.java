package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import org.junit.jupiter.api.Test;

/** CEM content from packs drives lower_body in place of the keyframe clip: rig, then clips, then .jem. */
class CemContentTest {
    @Test
    void packContentPosesTheLowerBody() {
        Game game = new Game().run("pack src/test/resources/cem/jem_pack", "reload",
                "player steve 0 64 0", "tick 20", "frame");
        assertEquals("CemPlayerAnimation", game.layer("steve", "lower_body"));
        // player.jem: right_arm.rx = if(is_on_ground, torad(45), 0)
        String out = game.output();
        assertTrue(out.contains("right_arm pos(0.00 0.00 0.00) rot(45.0 0.0 0.0)"), out);

        game.run("pack src/test/resources/cem/clips_pack", "reload", "tick 20", "frame");
        assertEquals("ClipPlayerAnimation", game.layer("steve", "lower_body"));
        // player_clips.json: bob turns left_arm 0.5 rad and moves it 1 on x.
        out = game.output();
        assertTrue(out.contains("left_arm pos(1.00 0.00 0.00) rot(28.6 0.0 0.0)"), out);

        game.run("pack src/test/resources/cem/rig_pack", "reload", "tick 20", "frame");
        assertEquals("HybridPlayerAnimation", game.layer("steve", "lower_body"));
        // player_clips_v2.json: bob turns leftleg "30 * is_on_ground" degrees and lifts it 2.
        out = game.output();
        assertTrue(out.contains("left_leg pos(0.00 2.00 0.00) rot(30.0 0.0 0.0)"), out);
    }
}

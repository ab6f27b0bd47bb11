package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** player_clips.json: sampling by loop mode and the files that are refused. */
class ClipSetTest {
    /** Right-arm rotation x of clip {@code name} at time {@code t}, weight {@code w}. */
    private static float rightArmRx(ClipSet set, String name, float t, float w) {
        float[] acc = new float[ClipSet.PARTS.length * 6];
        set.get(name).add(t, w, acc);
        return acc[2 * 6];
    }

    @Test
    void samplesLoopTailAndHold() {
        // Three samples over 2 s: 0 at 0 s, 10 at 1 s, 20 at 2 s; head moves 4 on y.
        ClipSet set = ClipSet.parse("""
                {"clips": {
                  "walk": {"length": 2, "loop": true, "parts": {"right_arm": {"r": [[0,0,0],[10,0,0],[20,0,0]]}}},
                  "land": {"length": 2, "tail": 0.5, "parts": {"right_arm": {"r": [[0,0,0],[10,0,0],[20,0,0]]}}},
                  "pose": {"length": 2, "parts": {"right_arm": {"r": [[0,0,0],[10,0,0],[20,0,0]]},
                                                   "head": {"t": [[0,4,0],[0,4,0]]}}}}}
                """);
        assertEquals(5f, rightArmRx(set, "walk", 0.5f, 1f), 1e-4f);
        assertEquals(15f, rightArmRx(set, "walk", -0.5f, 1f), 1e-4f);
        assertEquals(5f, rightArmRx(set, "walk", 4.5f, 1f), 1e-4f);
        assertEquals(2.5f, rightArmRx(set, "walk", 0.5f, 0.5f), 1e-4f);
        assertEquals(0f, rightArmRx(set, "walk", 0.5f, 0f));
        // Past the end a tail clip repeats its last 0.5 s: 2.7 s plays as 1.7 s.
        assertEquals(17f, rightArmRx(set, "land", 2.7f, 1f), 1e-4f);
        assertEquals(20f, rightArmRx(set, "pose", 5f, 1f), 1e-4f);
        assertEquals(0f, rightArmRx(set, "pose", -1f, 1f), 1e-4f);
        float[] acc = new float[ClipSet.PARTS.length * 6];
        set.get("pose").add(1f, 1f, acc);
        assertEquals(4f, acc[1 * 6 + 4]);
    }

    @Test
    void badFilesAreRejected() {
        String[] bad = {
            "{\"animations\": {}}",
            "{\"clips\": {\"a\": {\"parts\": {}}}}",
            "{\"clips\": {\"a\": {\"length\": 0, \"parts\": {}}}}",
            "{\"clips\": {\"a\": {\"length\": 1, \"tail\": 2, \"parts\": {}}}}",
            "{\"clips\": {\"a\": {\"length\": 1}}}",
            "{\"clips\": {\"a\": {\"length\": 1, \"parts\": {\"head\": [1]}}}}",
            "{\"clips\": {\"a\": {\"length\": 1, \"parts\": {\"head\": {\"r\": [[0,0,0]]}}}}}",
            "{\"clips\": {\"a\": {\"length\": 1, \"parts\": {\"head\": {\"t\": [[0,0,0],[0,0]]}}}}}",
            "{\"clips\": {\"a\": {\"length\": 1, \"parts\": {\"head\": {\"t\": [[0,0,0],[0,NaN,0]]}}}}}",
        };
        for (String json : bad) {
            assertThrows(IllegalArgumentException.class, () -> ClipSet.parse(json), json);
        }
    }
}

/*
 * Parses a small rig with HybridRig.parse, then checks ctrl lookup with defaults and the
 * evaluation of vars into an EvalContext. It also checks pose, which fills a flat array of six
 * floats per part. Indexes used here are part * 6 plus an offset: rotation x, y, z at 0 to 2 in
 * radians and position x, y, z at 3 to 5. Part 0 is the body, 1 the head and 2 the right arm. The
 * second test lists rig files that parse must refuse.
 */
package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/** player_clips_v2.json: bone hierarchy, keyframe sampling, Molang vars and the files that are refused. */
class HybridRigTest {
    /**
     * Degrees to radians; clips give degrees while pose writes radians.
     */
    private static final float DEG = (float) Math.PI / 180f;

    /**
     * roll tilts the body 30 degrees on z, and raise keys the arm with a pre/post step at 1.0 s.
     * raise also gives the arm a position whose x is an expression and whose y, sin(, does not
     * parse, and ghost names no bone.
     */
    private static final String RIG = """
            {"bones": [{"name": "body", "pivot": [0, 24, 0]},
                       {"name": "head", "parent": "body", "pivot": [0, 24, 0]},
                       {"name": "rightarm", "parent": "body", "pivot": [-5, 22, 0]}],
             "vars": [["v.twice", "v.in * 2"]],
             "ctrl": {"speedDiv": 5},
             "clips": {
               "roll": {"length": 1, "loop": "hold", "bones": {"body": {"rotation": [0, 0, 30]}}},
               "raise": {"length": 2, "loop": "hold", "bones": {
                 "rightarm": {"rotation": {"0": [0, 0, 0], "1.0": {"pre": [9, 0, 0], "post": [90, 0, 0]}, "2": [90, 0, 0]},
                              "position": ["anim_time * 4", "sin(", 0]},
                 "ghost": {"rotation": [45, 0, 0]}}}}}
            """;

    @Test
    void posesPartsThroughTheHierarchy() {
        HybridRig rig = HybridRig.parse(RIG);
        // A key present in ctrl returns its value; speedRate is absent, so the default passed in
        // comes back.
        assertEquals(5f, rig.ctrl("speedDiv", 4.3f));
        assertEquals(4.3f, rig.ctrl("speedRate", 4.3f));
        EvalContext ctx = new EvalContext();
        ctx.set("v.in", 3f);
        rig.evalVars(ctx);
        assertEquals(6f, ctx.get("v.twice"));

        // The output array is reused by each pose call below.
        float[] out = new float[HybridRig.PARTS.length * 6];
        rig.pose(List.of(new HybridRig.Layer(rig.clip("roll"), 0f, 1f)), ctx, out);
        // The arm takes the body's roll in world space and swings about the body pivot; the head keeps its own.
        assertEquals(30f * DEG, out[2 * 6 + 2], 1e-5f);
        // Traced with cos 30 ≈ 0.866 and sin 30 = 0.5: x = -4.33 - 1 + 5 ≈ -0.33, and y below is
        // -2.5 + 1.73 - 2 ≈ -2.77.
        assertEquals(-5f * (float) Math.cos(30 * DEG) - 2f * 0.5f + 5f, out[2 * 6 + 3], 1e-4f);
        assertEquals(-5f * 0.5f + 2f * (float) Math.cos(30 * DEG) - 2f, out[2 * 6 + 4], 1e-4f);
        assertEquals(0f, out[1 * 6 + 2]);
        // Index 2 is part 0, the body's own z rotation.
        assertEquals(30f * DEG, out[2], 1e-5f);

        // A key's "post" value is the one reached; held past the end; half weight halves it.
        rig.pose(List.of(new HybridRig.Layer(rig.clip("raise"), 1f, 1f)), ctx, out);
        // At exactly 1.0 s the post value 90 applies, not the pre value 9; position x is anim_time
        // 1 * 4 = 4.
        assertEquals(90f * DEG, out[2 * 6], 1e-5f);
        assertEquals(4f, out[2 * 6 + 3], 1e-5f);
        // Time 7 is past the 2 s length, so hold keeps the last key, 90, and weight 0.5 makes it
        // 45.
        rig.pose(List.of(new HybridRig.Layer(rig.clip("raise"), 7f, 0.5f)), ctx, out);
        assertEquals(45f * DEG, out[2 * 6], 1e-5f);
        // Position x is 4, which matches anim_time held at 2: 2 * 4 = 8, halved by the weight.
        assertEquals(4f, out[2 * 6 + 3], 1e-5f);
        // The unparsable y expression adds nothing, without failing the parse.
        assertEquals(0f, out[2 * 6 + 4], 1e-5f);
    }

    @Test
    void badFilesAreRejected() {
        // Shared tail of empty vars, ctrl and clips, so the first bad files differ only in their
        // bones.
        String clip = "\"vars\": [], \"ctrl\": {}, \"clips\": {}";
        // In order: a duplicate bone name, a parent listed after its child, an unknown parent, a
        // two-value pivot, a zero-length clip, and keys 1 and 1.0 at the same time.
        String[] bad = {
            "{\"bones\": [{\"name\": \"a\", \"pivot\": [0,0,0]}, {\"name\": \"a\", \"pivot\": [0,0,0]}], " + clip + "}",
            "{\"bones\": [{\"name\": \"a\", \"parent\": \"b\", \"pivot\": [0,0,0]}, {\"name\": \"b\", \"pivot\": [0,0,0]}], " + clip + "}",
            "{\"bones\": [{\"name\": \"a\", \"parent\": \"x\", \"pivot\": [0,0,0]}], " + clip + "}",
            "{\"bones\": [{\"name\": \"a\", \"pivot\": [0,0]}], " + clip + "}",
            "{\"bones\": [], \"vars\": [], \"ctrl\": {}, \"clips\": {\"c\": {\"length\": 0, \"loop\": \"loop\", \"bones\": {}}}}",
            "{\"bones\": [{\"name\": \"a\", \"pivot\": [0,0,0]}], \"vars\": [], \"ctrl\": {}, \"clips\": {\"c\": {\"length\": 1,"
                    + " \"loop\": \"loop\", \"bones\": {\"a\": {\"rotation\": {\"1\": [0,0,0], \"1.0\": [1,0,0]}}}}}}",
        };
        for (String json : bad) {
            assertThrows(IllegalArgumentException.class, () -> HybridRig.parse(json), json);
        }
        // Unlike a bad clip expression, a bad var expression fails the whole parse.
        assertThrows(IllegalArgumentException.class,
                () -> HybridRig.parse("{\"bones\": [], \"vars\": [[\"v.x\", \"1 +\"]], \"ctrl\": {}, \"clips\": {}}"));
    }
}

package com.seldania.smoothplayeranimations.cem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Parsed keyframe clips for the baked-CEM path. Each clip holds evenly spaced, linearly
 * interpolated rotation and position keyframes per part, in {@link #PARTS} order.
 */
public final class ClipSet {
    /** Part order in the flat 6-axis runtime layout. */
    public static final String[] PARTS = {"body", "head", "right_arm", "left_arm", "right_leg", "left_leg"};

    public static final class Clip {
        public final float length;
        public final boolean loop;
        public final float tail;
        /** [part][frame][x,y,z] in {@link #PARTS} order. */
        private final float[][][] rot;
        private final float[][][] pos;

        Clip(float length, boolean loop, float tail, float[][][] rot, float[][][] pos) {
            this.length = length;
            this.loop = loop;
            this.tail = tail;
            this.rot = rot;
            this.pos = pos;
        }

        /** Accumulate w * sample(t) for all six axes of all parts. Zero-allocation hot path. */
        void add(float t, float w, float[] acc) {
            // A non-positive weight or length contributes nothing, which also keeps the modulo and
            // the division below away from zero.
            if (w <= 0 || length <= 0) {
                return;
            }
            // Looping clips wrap; clips with a tail repeat their last `tail` seconds past the
            // end; all others clamp to [0, length].
            float u;
            if (loop) {
                // The double modulo keeps negative times in range. For example, length 2 and t
                // -0.3 give 1.7.
                u = ((t % length) + length) % length;
            } else if (tail > 0 && t > length) {
                // For example, length 2, tail 0.5 and t 2.7 give 1.5 + 0.2 = 1.7.
                u = (length - tail) + (t - (length - tail)) % tail;
            } else {
                u = Math.max(0, Math.min(t, length));
            }
            for (int p = 0; p < PARTS.length; p++) {
                lerpInto(rot[p], u, w, acc, p * 6);
                lerpInto(pos[p], u, w, acc, p * 6 + 3);
            }
        }

        private void lerpInto(float[][] table, float u, float w, float[] acc, int base) {
            // A part or channel absent from the JSON is null and adds nothing, as does an empty one.
            if (table == null || table.length == 0) {
                return;
            }
            int n = table.length - 1;
            // Frames are spaced evenly over length. With 5 frames and length 2, u 1.3 gives x 2.6,
            // blending frames 2 and 3 with f 0.6. At u equal to length, i is clamped to 3 and f
            // becomes 1, landing exactly on the last frame.
            float x = (u / length) * n;
            int i = (int) x;
            // A single frame (n 0) is held as it is.
            if (i >= n) {
                i = Math.max(0, n - 1);
            }
            float f = x - i;
            float[] a = table[i];
            float[] b = table[Math.min(i + 1, n)];
            for (int k = 0; k < 3; k++) {
                acc[base + k] += w * (a[k] + (b[k] - a[k]) * f);
            }
        }
    }

    private final Map<String, Clip> clips;

    private ClipSet(Map<String, Clip> clips) {
        this.clips = clips;
    }

    public Clip get(String name) {
        return clips.get(name);
    }

    public int size() {
        return clips.size();
    }

    /**
     * A missing "loop" reads as false and a missing "tail" as 0. Each part's "r" and "t" arrays
     * become its rotation and position tables.
     */
    public static ClipSet parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject clipsObj = root.getAsJsonObject("clips");
        Map<String, Clip> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : clipsObj.entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            float length = c.get("length").getAsFloat();
            boolean loop = c.has("loop") && c.get("loop").getAsBoolean();
            float tail = c.has("tail") ? c.get("tail").getAsFloat() : 0f;
            JsonObject parts = c.getAsJsonObject("parts");
            float[][][] rot = new float[PARTS.length][][];
            float[][][] pos = new float[PARTS.length][][];
            for (int p = 0; p < PARTS.length; p++) {
                JsonObject po = parts.has(PARTS[p]) ? parts.getAsJsonObject(PARTS[p]) : null;
                rot[p] = (po == null || !po.has("r")) ? null : table(po.getAsJsonArray("r"));
                pos[p] = (po == null || !po.has("t")) ? null : table(po.getAsJsonArray("t"));
            }
            out.put(e.getKey(), new Clip(length, loop, tail, rot, pos));
        }
        return new ClipSet(out);
    }

    private static float[][] table(JsonArray arr) {
        float[][] t = new float[arr.size()][3];
        for (int i = 0; i < arr.size(); i++) {
            JsonArray v = arr.get(i).getAsJsonArray();
            // Only the first three components of each keyframe are read.
            for (int k = 0; k < 3; k++) {
                t[i][k] = v.get(k).getAsFloat();
            }
        }
        return t;
    }
}

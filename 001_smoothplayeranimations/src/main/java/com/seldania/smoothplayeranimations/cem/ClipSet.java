/*
 * Parses a JSON clip set into per-part sample tables and samples them by weighted linear
 * interpolation into a flat accumulator array. parse checks each clip: length must be finite and
 * positive, tail must lie within [0, length], and each table needs at least two samples of exactly
 * three finite numbers. It then builds one Clip per name, which get looks up by name. Clip.add
 * maps a time onto clip time by looping, repeating the tail or clamping. It then adds w times the
 * interpolated rotation and displacement of each present part into acc, six floats per part in
 * PARTS order. add only adds, so the caller clears acc between evaluations.
 */
package com.seldania.smoothplayeranimations.cem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable animation clip set parsed from JSON:
 * <pre>
 * {"clips": {"idle": {"length": 2, "loop": true, "parts": {
 *   "right_arm": {"r": [[rx,ry,rz], ...], "t": [[dx,dy,dz], ...]}
 * }}}}
 * </pre>
 *
 * <p>Sampling writes directly into the flat per-part rotation/displacement accumulators.</p>
 */
public final class ClipSet {
    /** Part channel names, in accumulator order. */
    public static final String[] PARTS = {"body", "head", "right_arm", "left_arm", "right_leg", "left_leg"};

    private final Map<String, Clip> clips;

    public static final class Clip {
        public final float length;
        public final boolean loop;
        /** Length of the trailing segment that repeats once a non-looping clip runs past its end (0 = hold). */
        public final float tail;
        // null entries = part absent from the clip (contributes zero).
        private final float[][][] rot; // [part][sample][3] euler xyz
        private final float[][][] pos; // [part][sample][3] displacement xyz

        Clip(float length, boolean loop, float tail, float[][][] rot, float[][][] pos) {
            this.length = length;
            this.loop = loop;
            this.tail = tail;
            this.rot = rot;
            this.pos = pos;
        }

        /**
         * Accumulate this clip, weighted, into the flat per-part buffers.
         * Layout {@code acc[part*6 + {0,1,2 rot | 3,4,5 pos}]} matches {@link ClipSet#PARTS}.
         */
        void add(float t, float w, float[] acc) {
            // A zero or negative weight contributes nothing, so gated-off clips skip sampling
            // entirely.
            if (w <= 0f || length <= 0f) return;
            float u;
            if (loop) {
                // The double modulo keeps negative times inside [0, length): t = -0.5 with length
                // 2 gives -0.5 % 2 = -0.5, then (1.5) % 2 = 1.5.
                u = (t % length + length) % length;
            } else if (tail > 0f && t > length) {
                // past the end: repeat the final tail segment [length-tail, length]
                float lo = length - tail;
                // Example: length 2 and tail 0.5 at t = 2.7 give lo = 1.5 and u = 1.5 + (1.2 %
                // 0.5) = 1.7.
                u = lo + (t - lo) % tail;
            } else {
                // Without loop or tail the clip clamps, holding the first sample before 0 and the
                // last sample after its end.
                u = Math.max(0f, Math.min(t, length));
            }

            for (int p = 0; p < PARTS.length; p++) {
                lerpInto(rot[p], u, w, acc, p * 6);
                lerpInto(pos[p], u, w, acc, p * 6 + 3);
            }
        }

        /**
         * Samples are spread evenly over the clip length, so sample i sits at time i * length /
         * (samples - 1).
         */
        private void lerpInto(float[][] table, float u, float w, float[] acc, int base) {
            if (table == null) return;
            int n = table.length - 1; // segments
            // Example: 5 samples (n = 4) over length 2 at u = 1.3 give x = 2.6, i = 2 and f = 0.6,
            // blending table[2] toward table[3].
            float x = u / length * n;
            int i = (int) x;
            // At u == length x equals n; pulling i back to n - 1 makes f = 1, so the last sample
            // is used without reading past the table.
            if (i >= n) i = n - 1;
            float f = x - i;
            float[] a = table[i], b = table[i + 1];
            for (int k = 0; k < 3; k++) {
                acc[base + k] += w * (a[k] + (b[k] - a[k]) * f);
            }
        }
    }

    private ClipSet(Map<String, Clip> clips) {
        this.clips = clips;
    }

    public Clip get(String name) {
        return clips.get(name);
    }

    public int size() {
        return clips.size();
    }

    public static ClipSet parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject clipsObj = requireObject(root, "clips", "root");
        Map<String, Clip> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : clipsObj.entrySet()) {
            String name = e.getKey();
            if (!e.getValue().isJsonObject()) throw new IllegalArgumentException("Clip '" + name + "' must be an object");
            JsonObject c = e.getValue().getAsJsonObject();
            if (!c.has("length")) throw new IllegalArgumentException("Clip '" + name + "' has no length");
            float length = c.get("length").getAsFloat();
            if (!Float.isFinite(length) || length <= 0f) throw new IllegalArgumentException("Clip '" + name + "' length must be finite and > 0");
            // A missing loop flag means the clip plays once.
            boolean loop = c.has("loop") && c.get("loop").getAsBoolean();
            // A missing tail defaults to 0, which holds the final sample after the end.
            float tail = c.has("tail") ? c.get("tail").getAsFloat() : 0f;
            if (!Float.isFinite(tail) || tail < 0f || tail > length) throw new IllegalArgumentException("Clip '" + name + "' tail must be within [0, length]");
            JsonObject parts = requireObject(c, "parts", "clip '" + name + "'");
            float[][][] rot = new float[PARTS.length][][];
            float[][][] pos = new float[PARTS.length][][];
            for (int p = 0; p < PARTS.length; p++) {
                // A part key that is present but not an object throws, while an absent part leaves
                // null tables that lerpInto skips.
                JsonObject po = parts.has(PARTS[p]) ? requireObject(parts, PARTS[p], "clip '" + name + "' parts") : null;
                rot[p] = po != null && po.has("r") ? table(po.getAsJsonArray("r"), name + '.' + PARTS[p] + '.' + "r") : null;
                pos[p] = po != null && po.has("t") ? table(po.getAsJsonArray("t"), name + '.' + PARTS[p] + '.' + "t") : null;
            }
            out.put(name, new Clip(length, loop, tail, rot, pos));
        }
        return new ClipSet(out);
    }

    private static JsonObject requireObject(JsonObject owner, String key, String where) {
        if (!owner.has(key) || !owner.get(key).isJsonObject()) throw new IllegalArgumentException(where + " requires object '" + key + "'");
        return owner.getAsJsonObject(key);
    }

    private static float[][] table(JsonArray arr, String name) {
        // Two samples are the minimum because lerpInto always reads a pair of neighbouring
        // samples.
        if (arr.size() < 2) throw new IllegalArgumentException("Sample table '" + name + "' needs at least 2 samples");
        float[][] t = new float[arr.size()][3];
        for (int i = 0; i < arr.size(); i++) {
            if (!arr.get(i).isJsonArray() || arr.get(i).getAsJsonArray().size() != 3) {
                throw new IllegalArgumentException("Sample '" + name + '[' + i + "]' must contain exactly 3 numbers");
            }
            JsonArray v = arr.get(i).getAsJsonArray();
            for (int k = 0; k < 3; k++) {
                float value = v.get(k).getAsFloat();
                if (!Float.isFinite(value)) throw new IllegalArgumentException("Sample '" + name + '[' + i + "]' must be finite");
                t[i][k] = value;
            }
        }
        return t;
    }
}

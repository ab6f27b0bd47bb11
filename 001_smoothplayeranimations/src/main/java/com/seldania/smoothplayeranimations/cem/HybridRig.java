/*
 * Holds a bone hierarchy and named animation clips read from JSON, and turns weighted clip layers
 * into rotation and offset values per model part. parse builds the bones, rest offsets, variable
 * expressions, control values and clips. evalVars writes variable results into an EvalContext.
 * pose resets each bone to its rest offset, adds every layer's sampled keyframe channels, runs
 * forward kinematics with 3x3 matrices and writes six floats for each entry of PARTS. Keyframes
 * are joined with Catmull-Rom splines, and channel values may be Molang expressions that read the
 * shared context.
 */
package com.seldania.smoothplayeranimations.cem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HybridRig {
    /**
     * The order fixes the output layout: pose writes part p at out[p*6] through out[p*6+5], and
     * PART_BONES holds the bone name looked up for the entry at the same index.
     */
    public static final String[] PARTS = {"body", "head", "right_arm", "left_arm", "right_leg", "left_leg"};
    private static final String[] PART_BONES = {"body", "head", "rightarm", "leftarm", "rightleg", "leftleg"};
    // Classic model part pivots in CEM model space.
    private static final float[][] REST = {
        {0, 0, 0}, {0, 0, 0}, {-5, 2, 0}, {5, 2, 0}, {-1.9f, 12, 0}, {1.9f, 12, 0}
    };
    /**
     * Degrees-to-radians factor, because keyframe rotations are stored in degrees.
     */
    private static final float DEG = 0.017453292f;

    /**
     * One channel component: a constant when expr is null, otherwise an expression evaluated
     * against the context each time it is sampled.
     */
    private static final class Comp {
        final float num;
        final MolangExpr expr;
        Comp(float num) { this.num = num; this.expr = null; }
        Comp(MolangExpr e) { this.num = 0; this.expr = e; }
        float eval(EvalContext ctx) { return expr == null ? num : expr.eval(ctx); }
    }

    /**
     * A channel is either constant (constV set, times and vals null) or keyframed, with times
     * strictly increasing and vals[i] holding the vector at times[i].
     */
    private static final class Chan {
        final Comp[] constV;
        final float[] times;
        final Comp[][] vals;
        Chan(Comp[] constV, float[] times, Comp[][] vals) { this.constV = constV; this.times = times; this.vals = vals; }
    }

    private static final class ClipBone {
        final int bone;
        final Chan rot, pos;
        ClipBone(int bone, Chan rot, Chan pos) { this.bone = bone; this.rot = rot; this.pos = pos; }
    }

    /**
     * mode is 0 for "loop", 2 for "hold" and 1 for any other loop string; pose only tells 0 (wrap)
     * from the rest (clamp to 0..length). keepRoot lets the root bone's position channel through,
     * and neutralizeRoot drops its rotation channel.
     */
    public static final class Clip {
        public final float length;
        public final int mode;
        public final float phase;
        public final boolean keepRoot;
        public final boolean neutralizeRoot;
        final ClipBone[] cbones;
        Clip(float len, int mode, float phase, boolean keepRoot, boolean neutralizeRoot, ClipBone[] cb) {
            length = len; this.mode = mode; this.phase = phase;
            this.keepRoot = keepRoot; this.neutralizeRoot = neutralizeRoot; cbones = cb;
        }
    }

    /**
     * Per-bone arrays share one index; parse ensures a parent's index is lower than its child's,
     * so a single forward pass resolves world transforms.
     */
    private final String[] boneName;
    private final int[] boneParent;
    private final float[][] restOff;
    private final int[] partBone;
    private final int rootBone, headBone;
    private final Map<String, Clip> clips = new HashMap<>();
    /**
     * Parallel to varExprs: entry i holds the variable name at [0] and its source text at [1].
     */
    private final List<String[]> vars = new ArrayList<>();
    private final List<MolangExpr> varExprs = new ArrayList<>();
    private final Map<String, Float> ctrl = new HashMap<>();
    /**
     * Scratch state for pose (local rotation in radians, local position, world rotation matrix,
     * world position per bone), overwritten on every call.
     */
    private final float[][] locRot;
    private final float[][] locPos;
    private final float[][] wR;
    private final float[][] wP;
    private final float[] m1 = new float[9];
    private final float[] m2 = new float[9];

    private HybridRig(String[] names, int[] parents, float[][] restOff) {
        boneName = names; boneParent = parents; this.restOff = restOff;
        partBone = new int[PARTS.length];
        Map<String, Integer> idx = new HashMap<>();
        for (int i = 0; i < names.length; i++) idx.put(names[i], i);
        // A part whose bone name is absent maps to -1, and pose then writes zeros for that part.
        for (int p = 0; p < PARTS.length; p++) partBone[p] = idx.getOrDefault(PART_BONES[p], -1);
        rootBone = idx.getOrDefault("root", -1);
        headBone = idx.getOrDefault("head", -1);
        int n = names.length;
        locRot = new float[n][3]; locPos = new float[n][3];
        wR = new float[n][9]; wP = new float[n][3];
    }

    public Clip clip(String name) { return clips.get(name); }
    public int clipCount() { return clips.size(); }
    public float ctrl(String key, float dflt) { return ctrl.getOrDefault(key, dflt); }

    public void evalVars(EvalContext ctx) {
        for (int i = 0; i < vars.size(); i++) {
            float v = varExprs.get(i).eval(ctx);
            // Non-finite results become 0, and each value is set in ctx before the next expression
            // runs, so later variables can read earlier ones.
            if (Float.isNaN(v) || Float.isInfinite(v)) v = 0;
            ctx.set(vars.get(i)[0], v);
        }
    }

    public static final class Layer {
        public final Clip clip;
        public final float t, w;
        public Layer(Clip clip, float t, float w) { this.clip = clip; this.t = t; this.w = w; }
    }

    /** Samples {@code layers}' channels, adds them per bone scaled by layer weight, writes CEM part transforms. */
    public void pose(List<Layer> layers, EvalContext ctx, float[] out) {
        // Every bone starts unrotated at its rest offset, so channels act as deltas added to the
        // rest pose.
        int n = boneName.length;
        for (int i = 0; i < n; i++) {
            locRot[i][0] = locRot[i][1] = locRot[i][2] = 0;
            locPos[i][0] = restOff[i][0]; locPos[i][1] = restOff[i][1]; locPos[i][2] = restOff[i][2];
        }
        float[] v = new float[3];
        for (Layer layer : layers) {
            // Layers with zero or negative weight, or no clip, are skipped; weights are not
            // normalized, so two full-weight layers add their deltas together.
            if (layer.w <= 0 || layer.clip == null) continue;
            float len = layer.clip.length;
            float tt = layer.t + layer.clip.phase;
            // Looping wraps into [0, length) even for negative time, e.g. t=-0.5 on a 2-second
            // clip gives 1.5; other modes clamp to [0, length].
            float tau = layer.clip.mode == 0 ? ((tt % len) + len) % len
                : Math.max(0, Math.min(tt, len));
            // Set before sampling so this layer's channel expressions read the clip-local time.
            ctx.set("anim_time", tau);
            for (ClipBone cb : layer.clip.cbones) {
                boolean isRoot = cb.bone == rootBone;
                // Rotations are converted from degrees to radians and scaled by the layer weight;
                // the root's rotation is dropped when neutralizeRoot is set.
                if (cb.rot != null && !(isRoot && layer.clip.neutralizeRoot)) {
                    sample(cb.rot, tau, layer.clip.mode == 0, ctx, v);
                    locRot[cb.bone][0] += v[0] * DEG * layer.w;
                    locRot[cb.bone][1] += v[1] * DEG * layer.w;
                    locRot[cb.bone][2] += v[2] * DEG * layer.w;
                }
                // Position Y is negated to match the flipped Y of the rest offsets; the root's
                // position is dropped unless keepRoot is set.
                if (cb.pos != null && !(isRoot && !layer.clip.keepRoot)) {
                    sample(cb.pos, tau, layer.clip.mode == 0, ctx, v);
                    locPos[cb.bone][0] += v[0] * layer.w;
                    locPos[cb.bone][1] += -v[1] * layer.w;
                    locPos[cb.bone][2] += v[2] * layer.w;
                }
            }
        }
        // Parents precede children, so wR[p] and wP[p] are already final here: world rotation is
        // parent times local, and world position is the parent's position plus the local offset
        // rotated by the parent.
        for (int i = 0; i < n; i++) {
            rotZYX(locRot[i][0], locRot[i][1], locRot[i][2], m1);
            int p = boneParent[i];
            if (p < 0) {
                System.arraycopy(m1, 0, wR[i], 0, 9);
                wP[i][0] = locPos[i][0]; wP[i][1] = locPos[i][1]; wP[i][2] = locPos[i][2];
            } else {
                mul3(wR[p], m1, wR[i]);
                apply3(wR[p], locPos[i], v);
                wP[i][0] = wP[p][0] + v[0]; wP[i][1] = wP[p][1] + v[1]; wP[i][2] = wP[p][2] + v[2];
            }
        }
        // out needs at least PARTS.length*6 floats: three rotation angles in radians, then the
        // world position minus the part's REST pivot.
        for (int p = 0; p < PARTS.length; p++) {
            int b = partBone[p]; int o = p * 6;
            if (b < 0) { for (int k = 0; k < 6; k++) out[o + k] = 0; continue; }
            // The head part reports its local rotation instead of the world rotation read back
            // from the matrix.
            if (b == headBone) {
                out[o] = locRot[b][0]; out[o + 1] = locRot[b][1]; out[o + 2] = locRot[b][2];
            } else {
                eulerZYX(wR[b], v);
                out[o] = v[0]; out[o + 1] = v[1]; out[o + 2] = v[2];
            }
            out[o + 3] = wP[b][0] - REST[p][0];
            out[o + 4] = wP[b][1] - REST[p][1];
            out[o + 5] = wP[b][2] - REST[p][2];
        }
    }

    /**
     * Writes the channel's vector at time tau into out, with each component passed through safe.
     */
    private void sample(Chan c, float tau, boolean loop, EvalContext ctx, float[] out) {
        if (c.constV != null) { out[0] = safe(c.constV[0].eval(ctx)); out[1] = safe(c.constV[1].eval(ctx)); out[2] = safe(c.constV[2].eval(ctx)); return; }
        int n = c.times.length;
        if (n == 1) { evalVec(c.vals[0], ctx, out); return; }
        float period = c.times[n - 1];
        int m = n;
        // When a looping channel's last key equals its first within 1e-4, the last key counts as a
        // copy: m drops to n-1, and the segment after times[m-1] runs to period and wraps back to
        // vals[0].
        if (loop && n > 2) {
            float[] a = new float[3], b = new float[3];
            evalVec(c.vals[0], ctx, a);
            evalVec(c.vals[n - 1], ctx, b);
            if (Math.abs(a[0] - b[0]) < 1e-4 && Math.abs(a[1] - b[1]) < 1e-4 && Math.abs(a[2] - b[2]) < 1e-4) m = n - 1;
        }
        float t = tau;
        // Looping wraps by the last key time, not the clip length; non-looping time before the
        // first key or after the last key holds that end value.
        if (loop) t = ((t % period) + period) % period;
        else if (t <= c.times[0]) { evalVec(c.vals[0], ctx, out); return; }
        else if (t >= c.times[m - 1]) { evalVec(c.vals[m - 1], ctx, out); return; }
        int i = 0;
        while (i < m - 1 && t >= c.times[i + 1]) i++;
        // Example: times {0, 0.5, 1} with values A, B, A give m=2; at t=0.75, i=1, t0=0.5,
        // t1=period=1 and f=0.5, so the spline runs from B (p1) to A (p2) with neighbours A and B.
        float t0 = c.times[i], t1 = (i + 1 < m) ? c.times[i + 1] : period;
        float f = (t1 > t0) ? (t - t0) / (t1 - t0) : 0;
        float[] p0 = new float[3], p1 = new float[3], p2 = new float[3], p3 = new float[3];
        // Neighbours p0 and p3 wrap when looping and clamp to the end keys otherwise.
        evalVec(c.vals[idx(i, m, loop)], ctx, p1);
        evalVec(c.vals[idx(i + 1, m, loop)], ctx, p2);
        evalVec(c.vals[idx(i - 1, m, loop)], ctx, p0);
        evalVec(c.vals[idx(i + 2, m, loop)], ctx, p3);
        for (int k = 0; k < 3; k++) out[k] = catmull(p0[k], p1[k], p2[k], p3[k], f);
    }

    /**
     * Maps a key index into [0, m): modulo m when looping (-1 with m=3 gives 2), clamped
     * otherwise.
     */
    private static int idx(int k, int m, boolean loop) {
        if (loop) return ((k % m) + m) % m;
        return Math.max(0, Math.min(m - 1, k));
    }

    private void evalVec(Comp[] c, EvalContext ctx, float[] out) {
        out[0] = safe(c[0].eval(ctx)); out[1] = safe(c[1].eval(ctx)); out[2] = safe(c[2].eval(ctx));
    }

    /**
     * NaN and infinite values become 0 so one bad expression cannot spread through the matrices.
     */
    private static float safe(float f) { return (Float.isNaN(f) || Float.isInfinite(f)) ? 0 : f; }

    /**
     * Uniform Catmull-Rom segment: t=0 returns p1 and t=1 returns p2, with tangents taken from p0
     * and p3.
     */
    private static float catmull(float p0, float p1, float p2, float p3, float t) {
        return 0.5f * ((2 * p1) + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
            + (3 * p1 - 3 * p2 + p3 - p0) * t * t * t);
    }

    // ---- float 3x3 transform math (allocation-free) ----

    private static void rotZYX(float x, float y, float z, float[] m) {
        // Builds the row-major matrix Rz*Ry*Rx, so m[6] is -sin(y), which eulerZYX reads back.
        float cx = (float) Math.cos(x), sx = (float) Math.sin(x);
        float cy = (float) Math.cos(y), sy = (float) Math.sin(y);
        float cz = (float) Math.cos(z), sz = (float) Math.sin(z);
        m[0] = cz * cy;
        m[1] = cz * sy * sx - sz * cx;
        m[2] = cz * sy * cx + sz * sx;
        m[3] = sz * cy;
        m[4] = sz * sy * sx + cz * cx;
        m[5] = sz * sy * cx - cz * sx;
        m[6] = -sy;
        m[7] = cy * sx;
        m[8] = cy * cx;
    }

    /**
     * Row-major product o = a*b; all results are held in locals first, so o may be the same array
     * as a or b.
     */
    private static void mul3(float[] a, float[] b, float[] o) {
        float o0 = a[0] * b[0] + a[1] * b[3] + a[2] * b[6];
        float o1 = a[0] * b[1] + a[1] * b[4] + a[2] * b[7];
        float o2 = a[0] * b[2] + a[1] * b[5] + a[2] * b[8];
        float o3 = a[3] * b[0] + a[4] * b[3] + a[5] * b[6];
        float o4 = a[3] * b[1] + a[4] * b[4] + a[5] * b[7];
        float o5 = a[3] * b[2] + a[4] * b[5] + a[5] * b[8];
        float o6 = a[6] * b[0] + a[7] * b[3] + a[8] * b[6];
        float o7 = a[6] * b[1] + a[7] * b[4] + a[8] * b[7];
        float o8 = a[6] * b[2] + a[7] * b[5] + a[8] * b[8];
        o[0] = o0; o[1] = o1; o[2] = o2; o[3] = o3; o[4] = o4;
        o[5] = o5; o[6] = o6; o[7] = o7; o[8] = o8;
    }

    /**
     * o = m*v; o may be the same array as v, since all three results are computed before writing.
     */
    private static void apply3(float[] m, float[] v, float[] o) {
        float x = m[0] * v[0] + m[1] * v[1] + m[2] * v[2];
        float y = m[3] * v[0] + m[4] * v[1] + m[5] * v[2];
        float z = m[6] * v[0] + m[7] * v[1] + m[8] * v[2];
        o[0] = x; o[1] = y; o[2] = z;
    }

    private static void flip(float[] r, float[] o) {
        o[0] = r[0]; o[1] = r[1]; o[2] = -r[2];
        o[3] = r[3]; o[4] = r[4]; o[5] = -r[5];
        o[6] = -r[6]; o[7] = -r[7]; o[8] = r[8];
    }

    /** Extracts the model part's X,Y,Z Euler angles from a row-major R = Rz*Ry*Rx rotation matrix. */
    private static void eulerZYX(float[] m, float[] out) {
        float m31 = m[6];
        // The input is clamped to [-1, 1] so rounding just past 1 cannot make asin return NaN.
        out[1] = (float) Math.asin(-Math.max(-1, Math.min(1, m31)));
        // Near y = ±90 degrees, x and z cannot be separated, so x is set to 0 and the combined
        // turn goes into z.
        if (Math.abs(m31) < 0.9999999f) {
            out[0] = (float) Math.atan2(m[7], m[8]);
            out[2] = (float) Math.atan2(m[3], m[0]);
        } else {
            out[0] = 0;
            out[2] = (float) Math.atan2(-m[1], m[4]);
        }
    }

    // ---------------- parsing ----------------

    public static HybridRig parse(String json) {
        // Bones must list each parent before its children; a blank or duplicate name, an unknown
        // or later parent, or a pivot that is not three finite numbers throws
        // IllegalArgumentException.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray bonesArr = root.getAsJsonArray("bones");
        int n = bonesArr.size();
        String[] names = new String[n]; String[] parentName = new String[n];
        float[][] pivots = new float[n][3];
        Map<String, Integer> idx = new HashMap<>();
        for (int i = 0; i < n; i++) {
            JsonObject b = bonesArr.get(i).getAsJsonObject();
            names[i] = b.get("name").getAsString();
            if (names[i].isBlank() || idx.containsKey(names[i])) {
                throw new IllegalArgumentException("Bone names must be non-empty and unique: " + names[i]);
            }
            parentName[i] = (b.has("parent") && !b.get("parent").isJsonNull()) ? b.get("parent").getAsString() : null;
            JsonArray pv = b.getAsJsonArray("pivot");
            if (pv == null || pv.size() != 3) throw new IllegalArgumentException("Bone '" + names[i] + "' pivot must contain 3 numbers");
            for (int k = 0; k < 3; k++) {
                pivots[i][k] = pv.get(k).getAsFloat();
                if (!Float.isFinite(pivots[i][k])) throw new IllegalArgumentException("Bone '" + names[i] + "' pivot must be finite");
            }
            idx.put(names[i], i);
        }
        int[] parents = new int[n];
        float[][] restOff = new float[n][3];
        for (int i = 0; i < n; i++) {
            if (parentName[i] == null) {
                parents[i] = -1;
            } else {
                Integer parent = idx.get(parentName[i]);
                if (parent == null) throw new IllegalArgumentException("Bone '" + names[i] + "' has unknown parent '" + parentName[i] + "'");
                if (parent >= i) throw new IllegalArgumentException("Bone '" + names[i] + "' parent must appear before its child");
                parents[i] = parent;
            }
            // Pivot Y is flipped about 24 to get the rest offsets.
            float[] mc = {pivots[i][0], 24 - pivots[i][1], pivots[i][2]};
            // A child's rest offset is its flipped pivot minus its parent's: parent pivot (0,24,0)
            // becomes (0,0,0), and child pivot (-5,22,0) becomes (-5,2,0), which is the right_arm
            // entry in REST.
            if (parents[i] >= 0) {
                float[] pm = {pivots[parents[i]][0], 24 - pivots[parents[i]][1], pivots[parents[i]][2]};
                restOff[i] = new float[]{mc[0] - pm[0], mc[1] - pm[1], mc[2] - pm[2]};
            } else restOff[i] = mc;
        }
        HybridRig rig = new HybridRig(names, parents, restOff);

        // The "vars", "ctrl" and "clips" members must all be present, because Gson returns null
        // for a missing member and these loops then fail; variables keep their listed order for
        // evalVars.
        for (JsonElement e : root.getAsJsonArray("vars")) {
            JsonArray pair = e.getAsJsonArray();
            rig.vars.add(new String[]{pair.get(0).getAsString(), pair.get(1).getAsString()});
            rig.varExprs.add(MolangParser.parse(pair.get(1).getAsString()));
        }
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("ctrl").entrySet()) {
            rig.ctrl.put(e.getKey(), e.getValue().getAsFloat());
        }

        JsonObject clipsObj = root.getAsJsonObject("clips");
        for (Map.Entry<String, JsonElement> e : clipsObj.entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            String loopS = c.get("loop").getAsString();
            // Any loop string other than "loop" and "hold" gives mode 1.
            int mode = "loop".equals(loopS) ? 0 : "hold".equals(loopS) ? 2 : 1;
            List<ClipBone> cbs = new ArrayList<>();
            for (Map.Entry<String, JsonElement> be : c.getAsJsonObject("bones").entrySet()) {
                Integer bi = idx.get(be.getKey());
                // Clip bones with no matching rig bone are skipped.
                if (bi == null) continue;
                JsonObject bo = be.getValue().getAsJsonObject();
                cbs.add(new ClipBone(bi, parseChan(bo.get("rotation")), parseChan(bo.get("position"))));
            }
            float length = c.get("length").getAsFloat();
            float phase = c.has("phase") ? c.get("phase").getAsFloat() : 0f;
            // A positive length keeps the wrap in pose from producing NaN.
            if (!Float.isFinite(length) || length <= 0) throw new IllegalArgumentException("Clip '" + e.getKey() + "' length must be finite and > 0");
            if (!Float.isFinite(phase)) throw new IllegalArgumentException("Clip '" + e.getKey() + "' phase must be finite");
            rig.clips.put(e.getKey(), new Clip(length, mode, phase,
                c.has("keepRoot") && c.get("keepRoot").getAsBoolean(),
                c.has("neutralizeRoot") && c.get("neutralizeRoot").getAsBoolean(),
                cbs.toArray(new ClipBone[0])));
        }
        return rig;
    }

    private static Chan parseChan(JsonElement e) {
        // A missing channel returns null, which pose treats as no contribution; an array is a
        // constant vector, and an object maps time strings to keyframes.
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) return new Chan(parseVec(e.getAsJsonArray()), null, null);
        JsonObject kf = e.getAsJsonObject();
        List<float[]> tlist = new ArrayList<>(); List<Comp[]> vlist = new ArrayList<>();
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(kf.entrySet());
        // Keys that are not numbers, or are negative or non-finite, are dropped before sorting.
        entries.removeIf(en -> {
            try {
                float t = Float.parseFloat(en.getKey());
                return !Float.isFinite(t) || t < 0;
            } catch (NumberFormatException ex) { return true; }
        });
        entries.sort((a, b) -> Float.compare(Float.parseFloat(a.getKey()), Float.parseFloat(b.getKey())));
        float previous = -1;
        for (Map.Entry<String, JsonElement> en : entries) {
            float t = Float.parseFloat(en.getKey());
            // Keys that parse to the same value, such as "0.5" and "0.50", end up next to each
            // other after sorting and throw here.
            if (t <= previous) throw new IllegalArgumentException("Keyframe times must be strictly increasing");
            previous = t;
            JsonElement v = en.getValue();
            JsonArray vec = null;
            if (v.isJsonArray()) vec = v.getAsJsonArray();
            else if (v.isJsonObject()) {
                JsonObject vo = v.getAsJsonObject();
                // For an object value, the "post" vector wins over "pre"; keyframes with neither
                // are skipped.
                if (vo.has("post")) vec = vo.getAsJsonArray("post");
                else if (vo.has("pre")) vec = vo.getAsJsonArray("pre");
            }
            if (vec == null) continue;
            tlist.add(new float[]{t});
            vlist.add(parseVec(vec));
        }
        // With no usable keyframes the channel is null rather than empty, so sample never sees
        // zero times.
        if (tlist.isEmpty()) return null;
        float[] times = new float[tlist.size()];
        for (int i = 0; i < times.length; i++) times[i] = tlist.get(i)[0];
        return new Chan(null, times, vlist.toArray(new Comp[0][]));
    }

    private static Comp[] parseVec(JsonArray a) {
        Comp[] out = new Comp[3];
        for (int k = 0; k < 3; k++) {
            // Missing or null components default to 0, so [10] means (10, 0, 0).
            JsonElement el = (k < a.size()) ? a.get(k) : null;
            if (el == null || el.isJsonNull()) out[k] = new Comp(0);
            else if (el.getAsJsonPrimitive().isNumber()) {
                float value = el.getAsFloat();
                if (!Float.isFinite(value)) throw new IllegalArgumentException("Channel values must be finite");
                out[k] = new Comp(value);
            }
            else {
                Comp c;
                // Strings are parsed as Molang; a parse failure becomes constant 0 instead of
                // failing the whole rig.
                try { c = new Comp(MolangParser.parse(el.getAsString())); }
                catch (RuntimeException ex) { c = new Comp(0); }
                out[k] = c;
            }
        }
        return out;
    }
}

/*
 * Parses a JSON rig (bones with parent and pivot, named variable expressions, control numbers,
 * animation clips) into a fixed skeleton and a clip table, then turns blended clip layers into six
 * body-part poses. At runtime evalVars writes variable values into the EvalContext. Then pose
 * wraps or clamps each layer's time, samples its channels with Catmull-Rom interpolation and adds
 * the weighted results into each bone's local Euler angles and offsets. Local transforms are
 * chained parent-to-child into world matrices and positions, and read out per part. Every pose
 * call reuses per-instance buffers, so one instance must not be posed concurrently.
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

/**
 * CEM 混合骨架：由「关键帧数据 + rig 表达式」求出「6 部位姿态」。
 *
 * <p>链式 FK（ZYX Euler，父在前）：父向子累乘旋转与偏移，读出 6 部位。</p>
 */
public final class HybridRig {

    /**
     * Order fixes the output layout: part p fills out[p*6 .. p*6+5] as three angles then three
     * offsets.
     */
    public static final String[] PARTS = { "body", "head", "right_arm", "left_arm", "right_leg", "left_leg" };
    /** part → rig 骨名 */
    private static final String[] PART_BONES = { "body", "head", "rightarm", "leftarm", "rightleg", "leftleg" };
    /**
     * Indexed like PARTS; pose subtracts these from each part bone's world position, so a
     * right_arm bone ending at (-5, 2, 0) reports a zero offset.
     */
    private static final float[][] REST = {
        { 0f, 0f, 0f }, { 0f, 0f, 0f },
        { -5.0f, 2f, 0f }, { 5.0f, 2f, 0f },
        { -1.9f, 12f, 0f }, { 1.9f, 12f, 0f },
    };

    /**
     * Clip rotation values are in degrees; pose multiplies by this to get radians.
     */
    private static final float DEG = (float) (Math.PI / 180.0);

    // ---------- 数据模型 ----------

    private static final class Comp { // 一个向量分量：常量或 MolangExpr
        final float num;
        final MolangExpr expr;
        Comp(float num) { this.num = num; this.expr = null; }
        Comp(MolangExpr e) { this.num = 0; this.expr = e; }
        /**
         * A constant component returns num; otherwise the expression is evaluated against the
         * current context each time.
         */
        float eval(EvalContext ctx) { return expr == null ? num : expr.eval(ctx); }
    }

    private static final class Chan { // 关节通道（rotation 或 position）
        final Comp[] constV;   // 恒定向量（null 表示走关键帧）
        final float[] times;   // 关键帧时间 (null 表示 constV)
        final Comp[][] vals;   // 每个关键帧一组 3 分量
        /**
         * parseChan fills exactly one form: constant (times and vals null) or keyframed, with
         * times ascending, at least one frame, and vals.length == times.length.
         */
        Chan(Comp[] c, float[] t, Comp[][] v) { constV = c; times = t; vals = v; }
    }

    private static final class ClipBone { // 一个片段作用于一根骨的旋转+位置通道
        /**
         * Index into boneName/boneParent, resolved by name in parse.
         */
        final int bone;
        final Chan rot, pos; // 可空
        ClipBone(int bone, Chan rot, Chan pos) { this.bone = bone; this.rot = rot; this.pos = pos; }
    }

    public static final class Clip { // 动画片段
        public final float length;
        public final int mode;             // 0 loop, 2 hold, 1 其他（夹紧到 [0, length]）
        public final float phase;          // 时间偏移，加到层时间上
        public final boolean keepRoot;         // 根骨的位置通道是否生效
        public final boolean neutralizeRoot;   // 丢弃根骨的旋转通道
        /**
         * Holds only bones that exist in the rig; parse drops unknown bone names.
         */
        final ClipBone[] cbones;
        Clip(float length, int mode, float phase, boolean keepRoot, boolean neutralizeRoot, ClipBone[] cb) {
            this.length = length; this.mode = mode; this.phase = phase; this.keepRoot = keepRoot; this.neutralizeRoot = neutralizeRoot; this.cbones = cb;
        }
    }

    private final Map<String, Clip> clips = new HashMap<>();
    /**
     * vars and varExprs are parallel: entry i pairs a name with its parsed expression, in JSON
     * order.
     */
    private final List<String[]> vars = new ArrayList<>();      // [名, 源]
    private final List<MolangExpr> varExprs = new ArrayList<>();
    private final Map<String, Float> ctrl = new HashMap<>();     // 控制参数

    // 池化工作区：零分配
    private final float[][] locRot, locPos, wR, wP;
    /**
     * rotM holds the current bone's local rotation during the world pass in pose.
     */
    private final float[] rotM = new float[9], scratchMat = new float[9];
    /**
     * Shared scratch in pose: receives both sample results and apply3 results, so each value is
     * consumed before the next call.
     */
    private final float[] tmpV = new float[3];      // sample() 输出缓冲
    private final float[] sampleA = new float[3];   // sample() 内部端点缓冲（避免自身覆写）
    private final float[] sampleB = new float[3];
    /**
     * The four Catmull-Rom control points for the current segment.
     */
    private final float[] prevVec = new float[3];
    private final float[] curVec = new float[3];
    private final float[] nextVec = new float[3];
    private final float[] afterVec = new float[3];
    /**
     * -1 when the rig has no such bone; since clip bone indices are never negative, root handling
     * then never applies.
     */
    private final int rootBone, headBone;
    /**
     * PARTS index to bone index, -1 when the rig lacks the matching PART_BONES name.
     */
    private final int[] partBone;

    private final String[] boneName;
    /**
     * -1 for top-level bones, including those whose parent name was not found.
     */
    private final int[] boneParent;
    /**
     * Each bone's pivot relative to its parent's pivot in the Y-flipped space built by parse, or
     * its absolute flipped pivot for top-level bones.
     */
    private final float[][] restOff;

    private HybridRig(String[] names, int[] parents, float[][] restOff) {
        this.boneName = names;
        this.boneParent = parents;
        this.restOff = restOff;
        this.partBone = new int[PARTS.length];
        Map<String, Integer> idx = new HashMap<>();
        // With duplicate bone names the last index wins.
        for (int i = 0; i < names.length; i++) idx.put(names[i], i);
        for (int p = 0; p < PARTS.length; p++) partBone[p] = idx.getOrDefault(PART_BONES[p], -1);
        this.rootBone = idx.getOrDefault("root", -1);
        this.headBone = idx.getOrDefault("head", -1);
        int n = names.length;
        this.locRot = new float[n][3]; this.locPos = new float[n][3];
        this.wR = new float[n][9]; this.wP = new float[n][3];
    }

    public Clip clip(String name) { return clips.get(name); }
    public int clipCount() { return clips.size(); }
    /** 读控制参数，缺省时返回 dflt。 */
    public float ctrl(String key, float dflt) { return ctrl.getOrDefault(key, dflt); }

    /** 按顺序求值 rig 变量并写入 ctx；NaN/Infinity 记为 0。 */
    public void evalVars(EvalContext ctx) {
        // Evaluated in list order and written immediately, so a variable can read any variable
        // defined before it.
        for (int i = 0; i < vars.size(); i++) {
            float v = varExprs.get(i).eval(ctx);
            // Non-finite results are replaced by 0 so later expressions and channels do not
            // inherit NaN.
            if (Float.isNaN(v) || Float.isInfinite(v)) v = 0f;
            ctx.set(vars.get(i)[0], v);
        }
    }

    /**
     * FK 前向：按 layers（片段、时间、强度）加权混合，读出 6 部位姿态（ZYX Euler + 位移）。
     * 零分配——调用方池化 layers 列表与结果数组。
     *
     * @param layers 活动层（片段 + 时间 + 强度，w<=0 跳过）
     * @param layerCount 活动层数
     * @param ctx 求值上下文（pose 设 anim_time）
     * @param out 6 部位 [rx,ry,rz,dx,dy,dz] 接 out
     */
    public void pose(List<Layer> layers, int layerCount, EvalContext ctx, float[] out) {
        int n = boneName.length;
        // Reset every call: zero rotation and rest offset, so a bone no layer touches stays at
        // rest.
        for (int i = 0; i < n; i++) {
            locRot[i][0] = 0; locRot[i][1] = 0; locRot[i][2] = 0;
            locPos[i][0] = restOff[i][0]; locPos[i][1] = restOff[i][1]; locPos[i][2] = restOff[i][2];
        }
        float[] v = tmpV;
        for (int li = 0; li < layerCount; li++) {
            Layer layer = layers.get(li);
            // Weights are summed, not normalised: two full-weight layers doubling the same angle
            // produce twice that angle.
            if (layer.w <= 0 || layer.clip == null) continue;
            float len = layer.clip.length;
            float tt = layer.t + layer.clip.phase;               // 层时间 + 段相位偏移
            // Loop mode wraps with a double modulo so negative times land in [0, len): tt = -1,
            // len = 4 gives -1, then 3, then 3. Hold and the other mode both clamp to [0, len].
            float tau = layer.clip.mode == 0 ? ((tt % len) + len) % len : Math.max(0, Math.min(tt, len));
            // Set per layer before sampling so channel expressions see that layer's own time; the
            // last layer's value remains afterwards.
            ctx.set("anim_time", tau);
            for (ClipBone cb : layer.clip.cbones) {
                boolean isRoot = cb.bone == rootBone;
                // The root's rotation channel is skipped when the clip neutralizes the root.
                if (cb.rot != null && !(isRoot && layer.clip.neutralizeRoot)) {
                    sample(cb.rot, tau, layer.clip.mode == 0, ctx, v);
                    locRot[cb.bone][0] += v[0] * DEG * layer.w; locRot[cb.bone][1] += v[1] * DEG * layer.w; locRot[cb.bone][2] += v[2] * DEG * layer.w;
                }
                // The root's position channel only applies when the clip sets keepRoot.
                if (cb.pos != null && !(isRoot && !layer.clip.keepRoot)) {
                    sample(cb.pos, tau, layer.clip.mode == 0, ctx, v);
                    // Y is negated to match the flipped Y (24 - pivot y) that parse uses for rest
                    // offsets.
                    locPos[cb.bone][0] += v[0] * layer.w; locPos[cb.bone][1] += -v[1] * layer.w; locPos[cb.bone][2] += v[2] * layer.w;
                }
            }
        }
        // Ascending order needs every parent to have a lower index than its child; otherwise wR[p]
        // still holds the previous call's values.
        for (int i = 0; i < n; i++) {
            rotZYX(locRot[i][0], locRot[i][1], locRot[i][2], rotM);
            int p = boneParent[i];
            if (p < 0) {
                System.arraycopy(rotM, 0, wR[i], 0, 9);
                wP[i][0] = locPos[i][0]; wP[i][1] = locPos[i][1]; wP[i][2] = locPos[i][2];
            } else {
                // World rotation is parent world times local; the local offset is rotated by the
                // parent's world rotation, then added to the parent's world position.
                mul3(wR[p], rotM, wR[i]);
                apply3(wR[p], locPos[i], v);
                wP[i][0] = wP[p][0] + v[0]; wP[i][1] = wP[p][1] + v[1]; wP[i][2] = wP[p][2] + v[2];
            }
        }
        for (int p = 0; p < PARTS.length; p++) {
            int b = partBone[p];
            int o = p * 6;
            // A part whose bone is missing gets six zeros.
            if (b < 0) { for (int k = 0; k < 6; k++) out[o + k] = 0; continue; }
            // The head reports its local angles only; parent rotations are not folded in.
            if (b == headBone) {
                // 头部取局部旋转，不累乘父骨旋转
                out[o] = locRot[b][0]; out[o + 1] = locRot[b][1]; out[o + 2] = locRot[b][2];
            } else {
                // Other parts decompose the accumulated world rotation back into ZYX angles.
                eulerZYX(wR[b], v);
                out[o] = v[0]; out[o + 1] = v[1]; out[o + 2] = v[2];
            }
            out[o + 3] = wP[b][0] - REST[p][0];
            out[o + 4] = wP[b][1] - REST[p][1];
            out[o + 5] = wP[b][2] - REST[p][2];
        }
    }

    /** 分层混合的活动层。 */
    public static final class Layer {
        public Clip clip;
        /**
         * Layer time before the clip's phase is added; w is the blend weight, and w <= 0 skips the
         * layer.
         */
        public float t;
        public float w;
        public Layer(Clip clip, float t, float w) { set(clip, t, w); }
        public void set(Clip clip, float t, float w) { this.clip = clip; this.t = t; this.w = w; }
    }

    // ---------- 通道求值 ----------
    private void sample(Chan c, float tau, boolean loop, EvalContext ctx, float[] out) {
        // A constant channel ignores time; each component is sanitised to a finite value.
        if (c.constV != null) { out[0] = safe(c.constV[0].eval(ctx)); out[1] = safe(c.constV[1].eval(ctx)); out[2] = safe(c.constV[2].eval(ctx)); return; }
        int n = c.times.length;
        // One keyframe holds its value at every time.
        if (n == 1) { evalVec(c.vals[0], ctx, out); return; }
        // The channel wraps on its own last key time, not on the clip length: a channel whose last
        // key is at 1 repeats every 1 even in a clip of length 2.
        float period = c.times[n - 1];
        // 循环时首尾帧相同则去掉末帧
        int m = n;
        // When looping and the first and last frames match within 1e-4, the last frame is dropped
        // so the seam has no repeated stop; n > 2 keeps at least two frames.
        if (loop && n > 2) {
            evalVec(c.vals[0], ctx, sampleA);
            evalVec(c.vals[n - 1], ctx, sampleB);
            if (Math.abs(sampleA[0] - sampleB[0]) < 1e-4 && Math.abs(sampleA[1] - sampleB[1]) < 1e-4 && Math.abs(sampleA[2] - sampleB[2]) < 1e-4) m = n - 1;
        }
        float t = tau;
        // Loop wraps into [0, period); otherwise times outside the first and last kept keys return
        // those frames' values.
        if (loop) t = ((t % period) + period) % period;
        else { if (t <= c.times[0]) { evalVec(c.vals[0], ctx, out); return; } if (t >= c.times[m - 1]) { evalVec(c.vals[m - 1], ctx, out); return; } }
        // 定位闭区间 [times[i], times[i+1]]
        int i = 0;
        while (i < m - 1 && t >= c.times[i + 1]) i++;
        // t1 is period only when the duplicate last frame was dropped and t lies after the last
        // kept key; that segment then runs to the dropped frame's time, and idx wraps its end to
        // frame 0.
        float t0 = c.times[i], t1 = (i + 1 < m) ? c.times[i + 1] : period;
        // Fraction within the segment: times 0, 1, 3 and t = 2 give i = 1 and f = (2-1)/(3-1) =
        // 0.5. A zero-length segment gives 0.
        float f = t1 > t0 ? (t - t0) / (t1 - t0) : 0;
        // Catmull-Rom：取 i-1、i、i+1、i+2 四帧
        evalVec(c.vals[idx(i, m, loop)], ctx, curVec);
        evalVec(c.vals[idx(i + 1, m, loop)], ctx, nextVec);
        // Outer neighbours wrap when looping; otherwise idx clamps them, repeating the end frame.
        evalVec(c.vals[idx(i - 1, m, loop)], ctx, prevVec);
        evalVec(c.vals[idx(i + 2, m, loop)], ctx, afterVec);
        for (int k = 0; k < 3; k++) out[k] = catmull(prevVec[k], curVec[k], nextVec[k], afterVec[k], f);
    }
    /**
     * Example with m = 4: k = -1 gives 3 when looping, 0 otherwise; k = 5 gives 1 when looping, 3
     * otherwise.
     */
    private static int idx(int k, int m, boolean loop) { if (loop) return ((k % m) + m) % m; return Math.max(0, Math.min(m - 1, k)); } // 按 m（去重后帧数）
    private void evalVec(Comp[] c, EvalContext ctx, float[] out) { out[0] = safe(c[0].eval(ctx)); out[1] = safe(c[1].eval(ctx)); out[2] = safe(c[2].eval(ctx)); }
    private static float safe(float f) { return Float.isNaN(f) || Float.isInfinite(f) ? 0 : f; }
    /**
     * Uniform Catmull-Rom: t = 0 returns cur and t = 1 returns next, with prev and after shaping
     * the tangents.
     */
    private static float catmull(float prev, float cur, float next, float after, float t) {
        return 0.5f * (2f * cur + (next - prev) * t + (2f * prev - 5f * cur + 4f * next - after) * t * t
            + (3f * cur - 3f * next + after - prev) * t * t * t);
    }

    // ---------- 旋转矩阵 ----------
    private static void rotZYX(float x, float y, float z, float[] m) {
        // Builds the row-major matrix Rz·Ry·Rx from angles in radians.
        float cx = (float) Math.cos(x), sx = (float) Math.sin(x), cy = (float) Math.cos(y), sy = (float) Math.sin(y), cz = (float) Math.cos(z), sz = (float) Math.sin(z);
        m[0] = cz * cy; m[1] = cz * sy * sx - sz * cx; m[2] = cz * sy * cx + sz * sx;
        m[3] = sz * cy; m[4] = sz * sy * sx + cz * cx; m[5] = sz * sy * cx - cz * sx;
        m[6] = -sy; m[7] = cy * sx; m[8] = cy * cx;
    }
    /** o = a·b（行主序） */
    private static void mul3(float[] a, float[] b, float[] o) {
        // Computes all nine products before writing, so o may be the same array as a or b.
        float o0 = a[0] * b[0] + a[1] * b[3] + a[2] * b[6], o1 = a[0] * b[1] + a[1] * b[4] + a[2] * b[7], o2 = a[0] * b[2] + a[1] * b[5] + a[2] * b[8];
        float o3 = a[3] * b[0] + a[4] * b[3] + a[5] * b[6], o4 = a[3] * b[1] + a[4] * b[4] + a[5] * b[7], o5 = a[3] * b[2] + a[4] * b[5] + a[5] * b[8];
        float o6 = a[6] * b[0] + a[7] * b[3] + a[8] * b[6], o7 = a[6] * b[1] + a[7] * b[4] + a[8] * b[7], o8 = a[6] * b[2] + a[7] * b[5] + a[8] * b[8];
        o[0] = o0; o[1] = o1; o[2] = o2; o[3] = o3; o[4] = o4; o[5] = o5; o[6] = o6; o[7] = o7; o[8] = o8;
    }
    private static void apply3(float[] m, float[] v, float[] o) {
        // Reads every input before writing, so o may be the same array as v.
        float x = m[0] * v[0] + m[1] * v[1] + m[2] * v[2], y = m[3] * v[0] + m[4] * v[1] + m[5] * v[2], z = m[6] * v[0] + m[7] * v[1] + m[8] * v[2];
        o[0] = x; o[1] = y; o[2] = z;
    }
    /** 沿 Z 轴镜像旋转矩阵 */
    private static void flip(float[] r, float[] o) {
        o[0] = r[0]; o[1] = r[1]; o[2] = -r[2];
        o[3] = r[3]; o[4] = r[4]; o[5] = -r[5];
        o[6] = -r[6]; o[7] = -r[7]; o[8] = r[8];
    }
    private static void eulerZYX(float[] m, float[] out) {
        // Inverts rotZYX: m[6] is -sin(y), clamped to [-1, 1] against rounding. Near ±90° pitch x
        // is fixed at 0 and z is taken from m[1] and m[4], which then equal -sin z and cos z.
        float m31 = m[6];
        out[1] = (float) Math.asin(-Math.max(-1, Math.min(1, m31)));
        if (Math.abs(m31) < 0.9999999f) { out[0] = (float) Math.atan2(m[7], m[8]); out[2] = (float) Math.atan2(m[3], m[0]); }
        else { out[0] = 0; out[2] = (float) Math.atan2(-m[1], m[4]); }
    }

    // ---------- JSON 解析 ----------
    public static HybridRig parse(String json) {
        // The bones, vars, ctrl and clips members must all be present; bone pivots need three
        // numbers.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray bonesArr = root.getAsJsonArray("bones");
        int n = bonesArr.size(); String[] names = new String[n]; String[] parentName = new String[n]; float[][] pivots = new float[n][3];
        Map<String, Integer> idx = new HashMap<>();
        for (int i = 0; i < n; i++) {
            JsonObject b = bonesArr.get(i).getAsJsonObject();
            names[i] = b.get("name").getAsString();
            // Each bone needs a parent member; JSON null makes it top-level.
            parentName[i] = b.get("parent").isJsonNull() ? null : b.get("parent").getAsString();
            JsonArray pv = b.getAsJsonArray("pivot"); for (int k = 0; k < 3; k++) pivots[i][k] = pv.get(k).getAsFloat();
            idx.put(names[i], i);
        }
        int[] parents = new int[n]; float[][] restOff = new float[n][3];
        for (int i = 0; i < n; i++) {
            // A parent name not among the bones yields -1, so that bone is treated as top-level.
            parents[i] = parentName[i] == null ? -1 : idx.getOrDefault(parentName[i], -1);
            // Y is flipped as 24 - y: parent pivot (0, 24, 0) becomes (0, 0, 0) and child (-5, 22,
            // 0) becomes (-5, 2, 0), giving rest offset (-5, 2, 0).
            float[] mc = { pivots[i][0], 24f - pivots[i][1], pivots[i][2] };
            if (parents[i] >= 0) { float[] pm = { pivots[parents[i]][0], 24f - pivots[parents[i]][1], pivots[parents[i]][2] }; restOff[i] = new float[] { mc[0] - pm[0], mc[1] - pm[1], mc[2] - pm[2] }; }
            else restOff[i] = mc;
        }
        HybridRig rig = new HybridRig(names, parents, restOff);
        for (JsonElement e : root.getAsJsonArray("vars")) { JsonArray pair = e.getAsJsonArray(); rig.vars.add(new String[] { pair.get(0).getAsString(), pair.get(1).getAsString() }); rig.varExprs.add(MolangParser.parse(pair.get(1).getAsString())); }
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("ctrl").entrySet()) rig.ctrl.put(e.getKey(), e.getValue().getAsFloat());
        JsonObject clipsObj = root.getAsJsonObject("clips");
        for (Map.Entry<String, JsonElement> e : clipsObj.entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            // "loop" maps to 0 and "hold" to 2; any other string maps to 1.
            String loopS = c.get("loop").getAsString(); int mode = "loop".equals(loopS) ? 0 : "hold".equals(loopS) ? 2 : 1;
            List<ClipBone> cbs = new ArrayList<>();
            for (Map.Entry<String, JsonElement> be : c.getAsJsonObject("bones").entrySet()) {
                // Clip entries for bones the rig does not define are ignored.
                Integer bi = idx.get(be.getKey()); if (bi == null) continue;
                JsonObject bo = be.getValue().getAsJsonObject();
                cbs.add(new ClipBone(bi, parseChan(bo.get("rotation")), parseChan(bo.get("position"))));
            }
            // phase defaults to 0; keepRoot and neutralizeRoot default to false.
            rig.clips.put(e.getKey(), new Clip(c.get("length").getAsFloat(), mode, c.has("phase") ? c.get("phase").getAsFloat() : 0f, c.has("keepRoot") && c.get("keepRoot").getAsBoolean(), c.has("neutralizeRoot") && c.get("neutralizeRoot").getAsBoolean(), cbs.toArray(new ClipBone[0])));
        }
        return rig;
    }

    private static Chan parseChan(JsonElement e) {
        // A missing or null channel means the clip does not drive it; an array is a constant
        // vector; an object maps time strings to keyframes.
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) return new Chan(parseVec(e.getAsJsonArray()), null, null);
        JsonObject kf = e.getAsJsonObject();
        List<float[]> tlist = new ArrayList<>(); List<Comp[]> vlist = new ArrayList<>();
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(kf.entrySet());
        // Keys that are not numbers are dropped; the rest are sorted by numeric value, so "10" comes
        // after "2".
        entries.removeIf(en -> { try { Float.parseFloat(en.getKey()); return false; } catch (NumberFormatException ex) { return true; } });
        entries.sort((a, b) -> Float.compare(Float.parseFloat(a.getKey()), Float.parseFloat(b.getKey())));
        for (Map.Entry<String, JsonElement> en : entries) {
            float t; try { t = Float.parseFloat(en.getKey()); } catch (NumberFormatException ex) { continue; }
            JsonElement v = en.getValue(); JsonArray vec = null;
            // A value is an array or an object holding "post" or "pre", with "post" preferred;
            // anything else skips that key.
            if (v.isJsonArray()) vec = v.getAsJsonArray();
            else if (v.isJsonObject()) { JsonObject vo = v.getAsJsonObject(); if (vo.has("post")) vec = vo.getAsJsonArray("post"); else if (vo.has("pre")) vec = vo.getAsJsonArray("pre"); }
            if (vec == null) continue;
            tlist.add(new float[] { t }); vlist.add(parseVec(vec));
        }
        // No usable keyframes leaves the channel absent, the same as a missing one.
        if (tlist.isEmpty()) return null;
        float[] times = new float[tlist.size()]; for (int i = 0; i < times.length; i++) times[i] = tlist.get(i)[0];
        return new Chan(null, times, vlist.toArray(new Comp[0][]));
    }

    private static Comp[] parseVec(JsonArray a) {
        Comp[] out = new Comp[3];
        for (int k = 0; k < 3; k++) {
            // Elements past the third are ignored; missing or null ones become 0.
            JsonElement el = k < a.size() ? a.get(k) : null;
            if (el == null || el.isJsonNull()) out[k] = new Comp(0);
            else if (el.getAsJsonPrimitive().isNumber()) out[k] = new Comp(el.getAsFloat());
            else { Comp c; try { c = new Comp(MolangParser.parse(el.getAsString())); } catch (RuntimeException ex) { c = new Comp(0); } out[k] = c; }
        }
        return out;
    }
}

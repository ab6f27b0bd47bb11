package com.seldania.smoothplayeranimations.cem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the player's <b>head-mounted</b> non-vanilla geometry (e.g. mouth/eyes parts of a
 * face pack) animated by CEM expressions.
 *
 * <p><b>Bake once, emit once:</b> the part-tree walk produces a per-frame vertex buffer
 * (flat {@code float[]}, pos3 + uv2 + normal3 per vertex) which is cached per player and
 * submitted through {@link #emit}.
 *
 * <p>Activation: returns data only when {@code cemAnimation} is on <em>and</em> the face or
 * adopted pack declares head geometry — otherwise {@link #bake} returns {@code null} after one
 * cheap {@link #load()}.
 */
public final class FaceOverlay {

    /** Vanilla {@code PlayerModel} part ids — excluded so only extra parts render. */
    private static final Set<String> VANILLA_IDS = Set.of(
            "head", "headwear", "body", "jacket",
            "right_arm", "left_arm", "right_sleeve", "left_sleeve",
            "right_leg", "left_leg", "right_pants", "left_pants", "root");

    /** Floats per baked vertex: pos3 + uv2 + normal3. */
    public static final int VERTEX_STRIDE = 8;

    /* ── parsed geometry ─────────────────────────────────────────────── */

    private static final class Quad {
        final float[] xs = new float[4], ys = new float[4], zs = new float[4]; /* model px */
        final float[] us = new float[4], vs = new float[4];                    /* 0..1 uv  */
        final float nx, ny, nz;
        Quad(float[][] verts, float[] uv, boolean mirrorU, boolean mirrorV,
             float texW, float texH, float nx, float ny, float nz) {
            /* uv = [u1,v1,u2,v2] maps to quad corners:
               corner0 = (u2,v1), corner1 = (u1,v1), corner2 = (u1,v2), corner3 = (u2,v2). */
            float u1 = mirrorU ? uv[2] : uv[0], v1 = mirrorV ? uv[3] : uv[1];
            float u2 = mirrorU ? uv[0] : uv[2], v2 = mirrorV ? uv[1] : uv[3];
            float[] cu = { u2, u1, u1, u2 };
            float[] cv = { v1, v1, v2, v2 };
            for (int i = 0; i < 4; i++) {
                xs[i] = verts[i][0]; ys[i] = verts[i][1]; zs[i] = verts[i][2];
                // Pixel uv are divided by texture size into 0..1. For example, u=16 on a 64-wide
                // texture gives 0.25.
                us[i] = cu[i] / texW; vs[i] = cv[i] / texH;
            }
            this.nx = nx; this.ny = ny; this.nz = nz;
        }
    }

    /**
     * Node of the head-geometry tree. Children inherit this part's full transform.
     */
    private static final class Part {
        final String id;
        final float x, y, z;       /* translate (model px) */
        final float rx, ry, rz;    /* rotate (radians) */
        final float scale;
        final List<Quad> quads = new ArrayList<>(2);
        final List<Part> children = new ArrayList<>(4);
        Part(String id, float x, float y, float z, float rx, float ry, float rz, float scale) {
            this.id = id; this.x = x; this.y = y; this.z = z;
            this.rx = rx; this.ry = ry; this.rz = rz; this.scale = scale;
        }
    }

    /* ── per-player bake state ───────────────────────────────────────── */

    private static final class FaceState {
        /**
         * Kept per player so animation variables carry over from frame to frame.
         */
        final EvalContext ctx = new EvalContext();
        /**
         * Starts at creation, so the first bake sees a near-zero frame time and takes the clamped
         * default.
         */
        long lastFrameNanos = System.nanoTime();
        int lastFrameId = -1;
        float[] cachedVerts;   /* baked verts for the last evaluated frame */
    }
    /**
     * Weak keys let the state of players that are no longer referenced be dropped.
     */
    private static final WeakHashMap<AbstractClientPlayer, FaceState> STATES = new WeakHashMap<>();
    private static int gFrameId = 0;
    /**
     * NaN is never equal to any value, so the first call always advances the frame id.
     */
    private static float gLastPartial = Float.NaN;

    private static List<Part> roots = null;   /* parsed head-mounted roots; null until attempted */
    private static boolean tried = false;
    private static boolean warnedOnce = false;

    private FaceOverlay() {}

    /** Drop cached geometry + states. */
    public static void invalidate() {
        roots = null; tried = false; warnedOnce = false; STATES.clear();
    }

    /** True when the module and {@code cemAnimation} are enabled and head geometry was parsed.
     *  Triggers parse. */
    public static boolean active() {
        var cfg = SmoothAnimConfig.get();
        if (!cfg.enabled || !cfg.procedural.cemAnimation) return false;
        load();
        return roots != null;
    }

    /* ── bake ─────────────────────────────────────────────────────────── */

    /** Frame id that advances whenever the partial tick changes, so {@link #bake} evaluates
     *  once per frame per player. */
    private static int frameId(float partialTick) {
        // A new frame is detected only by a changed partial tick. Consecutive calls with the same
        // value share one bake.
        if (partialTick != gLastPartial) { gLastPartial = partialTick; gFrameId++; }
        return gFrameId;
    }

    private static void load() {
        // Marked before parsing, so an empty or failed parse is not retried until invalidate().
        if (tried) return; tried = true;
        var pack = CemContent.facePack();            // prefer the face pack
        if (pack == null) pack = CemContent.adoptedPack();
        if (pack == null) return;
        try {
            JsonObject jem = JsonParser.parseString(pack.jem()).getAsJsonObject();
            // Defaults to 64x64 when the .jem declares no usable textureSize.
            float[] texSize = texSize(jem, 64, 64);
            List<Part> out = new ArrayList<>();
            if (!jem.has("models") || !jem.get("models").isJsonArray()) return;
            for (JsonElement el : jem.getAsJsonArray("models")) {
                JsonObject entry = el.getAsJsonObject();
                if (!"head".equals(str(entry, "part", null))) continue;     /* head-mounted only */
                String id = str(entry, "id", "");
                if (VANILLA_IDS.contains(id)) continue;                     /* only extra parts */
                if (entry.has("model")) {
                    /* Geometry lives in a separate .jpm file. */
                    String jpm = CemContent.readPackFile(pack.dir(),
                            entry.get("model").getAsString(), pack.packId());
                    // If the .jpm cannot be read, the entry's inline geometry is used instead.
                    if (jpm != null) {
                        JsonObject jpmRoot = JsonParser.parseString(jpm).getAsJsonObject();
                        // The entry's own id, translate and invertAxis place the file's geometry.
                        for (String k : new String[] {"id", "translate", "invertAxis"})
                            if (entry.has(k)) jpmRoot.add(k, entry.get(k));
                        // The .jpm's own textureSize wins; otherwise the .jem's size is used.
                        out.add(parsePart(jpmRoot, texSize(jpmRoot, texSize[0], texSize[1]), ""));
                        continue;
                    }
                }
                out.add(parsePart(entry, texSize, ""));  /* geometry inline in the .jem */
            }
            // With no extra head parts, roots stays null and active() reports false.
            if (out.isEmpty()) return;
            roots = out;
            SmoothAnim.LOGGER.info("[cem] face overlay active: {} head-mounted geometry tree(s) from {}",
                    out.size(), pack.packId());
        } catch (Exception e) {
            SmoothAnim.LOGGER.error("[cem] failed to parse face geometry from face/body pack", e);
        }
    }

    /** Find the player standing at the given position (within 0.001 squared distance), or null. */
    public static AbstractClientPlayer resolvePlayer(double x, double y, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        // The limit is a squared distance: 1.0e-3 is about 0.032 blocks. The closest player inside
        // it wins.
        AbstractClientPlayer best = null; double bestD = 1.0e-3;
        for (var p : level.players()) {
            double d = p.distanceToSqr(x, y, z);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** Scratch vector reused by {@link #walk}. */
    private static final Vector3f V = new Vector3f();

    /**
     * Evaluate the part tree once per frame and return the vertex buffer
     * (pos3 + uv2 + normal3, stride {@link #VERTEX_STRIDE}) as a fresh {@code float[]}, or
     * {@code null} when there's no head geometry. Cached in {@link FaceState#cachedVerts} until
     * the frame id changes.
     */
    public static float[] bake(AbstractClientPlayer player, float partialTick) {
        if (!active()) return null;
        CemAnim anim = CemContent.faceAnim();   // prefer the face pack's animation
        if (anim == null) anim = CemContent.get();
        if (anim == null) return null;

        // State is created lazily on the first bake for each player.
        FaceState st = STATES.computeIfAbsent(player, p -> new FaceState());
        int fid = frameId(partialTick);
        // A cache hit returns the same array instance handed out earlier in this frame.
        if (fid == st.lastFrameId && st.cachedVerts != null) return st.cachedVerts;
        st.lastFrameId = fid;
        try {
            EvalContext ctx = st.ctx;
            long now = System.nanoTime();
            float frameTime = (float) ((now - st.lastFrameNanos) / 1.0e9);
            st.lastFrameNanos = now;
            // Non-positive frame times, including the first bake, and gaps over 0.25 s fall back
            // to 0.05 s, one tick at 20 ticks per second.
            if (frameTime <= 0f || frameTime > 0.25f) frameTime = 1f / 20f;

            CemVariableBinding.apply(ctx, player, partialTick, frameTime, fid);
            // Set after the binding pass, so expressions always see 0 for these two variables.
            ctx.set("head_pitch", 0f);
            ctx.set("distance", 0f);
            anim.eval(ctx);

            /* Walk each root's part tree, converting model px to blocks. */
            BAKE_BUF.clear();
            // A -z offset of 0.001875 blocks, which is 0.03 model px.
            Matrix4f m = new Matrix4f().translate(0f, 0f, -0.001875f);
            for (Part root : roots) walk(root, m, ctx, BAKE_BUF);
            // toFloatArray copies out of the shared scratch buffer, so the cached array survives
            // later bakes. An empty result becomes null.
            st.cachedVerts = BAKE_BUF.isEmpty() ? null : BAKE_BUF.toFloatArray();
            return st.cachedVerts;
        } catch (Exception e) {
            if (!warnedOnce) {
                warnedOnce = true;
                SmoothAnim.LOGGER.error("[cem] face overlay bake failed — overlay disabled this session", e);
            }
            // Only roots is cleared. tried stays true, so active() reports false until
            // invalidate().
            roots = null;   /* disable future attempts this session */
            return null;
        }
    }

    /** Scratch buffer reused by {@link #bake(AbstractClientPlayer, float)}. */
    private static final FloatArrayList BAKE_BUF = new FloatArrayList(2048);

    private static void walk(Part p, Matrix4f parent, EvalContext ctx, FloatArrayList out) {
        String id = p.id;
        /* Honor channel overrides + visibility. */
        String kVis = id + ".visible";
        // Only an explicit 0 hides a part; an unbound visibility variable leaves it shown. Hidden
        // parts skip their whole subtree.
        if (ctx.has(kVis) && ctx.get(kVis) == 0f) return;

        float tx = ch(ctx, id, ".tx", p.x);
        float ty = ch(ctx, id, ".ty", p.y);
        float tz = ch(ctx, id, ".tz", p.z);
        float rx = ch(ctx, id, ".rx", p.rx);
        float ry = ch(ctx, id, ".ry", p.ry);
        float rz = ch(ctx, id, ".rz", p.rz);
        /* Only sz set: uniform scale from sz; otherwise unset axes fall back to the part scale. */
        float sx = ch(ctx, id, ".sx", Float.NaN);
        float sy = ch(ctx, id, ".sy", Float.NaN);
        float sz = ch(ctx, id, ".sz", Float.NaN);
        if (Float.isNaN(sx) && Float.isNaN(sy) && !Float.isNaN(sz)) { sx = sy = sz; }
        else {
            if (Float.isNaN(sx)) sx = p.scale;
            if (Float.isNaN(sy)) sy = p.scale;
            if (Float.isNaN(sz)) sz = p.scale;
        }

        // Copies the parent matrix so sibling parts never see each other's transforms. Pixel
        // translation is divided by 16 to get blocks.
        Matrix4f m = new Matrix4f(parent).translate(tx / 16f, ty / 16f, tz / 16f);
        // Order is translate, then rotate, then scale, so rotation and scale act about the part's
        // translated origin.
        if (rx != 0f || ry != 0f || rz != 0f) m.rotateZYX(rz, ry, rx);
        if (sx != 1f || sy != 1f || sz != 1f) m.scale(sx, sy, sz);

        /* Position via the full affine matrix; normal via transformDirection (translation
           ignored), then normalized. */
        for (Quad q : p.quads) {
            for (int i = 0; i < 4; i++) {
                // V is a single shared scratch vector. It holds the position first and is then
                // reused for the normal.
                V.set(q.xs[i] / 16f, q.ys[i] / 16f, q.zs[i] / 16f);
                m.transformPosition(V);
                out.add(V.x); out.add(V.y); out.add(V.z);
                out.add(q.us[i]); out.add(q.vs[i]);
                V.set(q.nx, q.ny, q.nz);
                // Normalized because scaling changes the length of the transformed normal.
                m.transformDirection(V).normalize();
                out.add(V.x); out.add(V.y); out.add(V.z);
            }
        }
        for (Part c : p.children) walk(c, m, ctx, out);
    }

    /** Channel override: "{id}{channel}" in ctx, else the parsed rest value. */
    private static float ch(EvalContext ctx, String id, String channel, float rest) {
        String k = id + channel;
        // has() tells a bound 0 from an unbound name, which falls back to the rest value.
        return ctx.has(k) ? ctx.get(k) : rest;
    }

    /* ── emit ──────────────────────────────────────────────────────── */

    /**
     * Submit the baked float[] (pos3 + uv2 + normal3, stride 8) into the vertex consumer
     * with white color, no overlay and the given light.
     */
    public static void emit(VertexConsumer vc,
                            PoseStack.Pose pose,
                            float[] verts, int light) {
        // Bake output is always a multiple of VERTEX_STRIDE, four vertices per quad.
        for (int i = 0; i < verts.length; i += VERTEX_STRIDE) {
            vc.addVertex(pose.pose(), verts[i], verts[i + 1], verts[i + 2])
              .setColor(0xFFFFFFFF)
              .setUv(verts[i + 3], verts[i + 4])
              .setOverlay(OverlayTexture.NO_OVERLAY)
              .setLight(light)
              .setNormal(pose, verts[i + 5], verts[i + 6], verts[i + 7]);
        }
    }

    /* ── parser ─────────────────────────────────────────────────────── */

    private static Part parsePart(JsonObject o, float[] texSize, String parentInvert) {
        // invertAxis is inherited from the parent unless the part sets its own. For example, "xy"
        // inverts both axes.
        String invert = str(o, "invertAxis", parentInvert);
        boolean ix = invert.contains("x"), iy = invert.contains("y"), iz = invert.contains("z");

        float[] tr = floats(o, "translate", 3);
        float[] rot = floats(o, "rotate", 3);
        // An inverted axis negates both translation and rotation on that axis.
        float tx = ix ? -tr[0] : tr[0], ty = iy ? -tr[1] : tr[1], tz = iz ? -tr[2] : tr[2];
        float rx = (float) Math.toRadians(ix ? -rot[0] : rot[0]);
        float ry = (float) Math.toRadians(iy ? -rot[1] : rot[1]);
        float rz = (float) Math.toRadians(iz ? -rot[2] : rot[2]);
        float scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;

        // textureSize is inherited down the tree; mirrorTexture is read per part and not
        // inherited.
        float[] ts = texSize(o, texSize[0], texSize[1]);
        boolean mirrorU = str(o, "mirrorTexture", "").contains("u");
        boolean mirrorV = str(o, "mirrorTexture", "").contains("v");

        Part p = new Part(str(o, "id", ""), tx, ty, tz, rx, ry, rz, scale);

        if (o.has("boxes")) {
            for (JsonElement b : o.getAsJsonArray("boxes")) {
                addBox(p, b.getAsJsonObject(), ix, iy, iz, mirrorU, mirrorV, ts[0], ts[1]);
            }
        }
        // Both "submodels" and "models" become children, each with the inherited inversion and
        // texture size.
        if (o.has("submodels")) {
            for (JsonElement s : o.getAsJsonArray("submodels")) {
                p.children.add(parsePart(s.getAsJsonObject(), ts, invert));
            }
        }
        if (o.has("models")) {
            for (JsonElement s : o.getAsJsonArray("models")) {
                p.children.add(parsePart(s.getAsJsonObject(), ts, invert));
            }
        }
        return p;
    }

    private static void addBox(Part p, JsonObject b, boolean ix, boolean iy, boolean iz,
                               boolean mirrorU, boolean mirrorV, float texW, float texH) {
        /* coordinates = (x, y, z, width, height, depth); x,y,z is the min corner, and an
           inverted axis mirrors the box across it. */
        float[] c = floats(b, "coordinates", 6);      // x y z w h d
        if (c.length < 6) return;
        // Inversion mirrors the box across the axis. For example, x=2, w=4 gives x from -6 to -2
        // instead of 2 to 6.
        float bx = ix ? (-c[0] - c[3]) : c[0];
        float by = iy ? (-c[1] - c[4]) : c[1];
        float bz = iz ? (-c[2] - c[5]) : c[2];
        // sizeAdd grows the box by that amount on every side, so each dimension grows by twice the
        // value.
        float add = b.has("sizeAdd") ? b.get("sizeAdd").getAsFloat() : 0f;
        float x1 = bx - add, y1 = by - add, z1 = bz - add;
        float x2 = bx + c[3] + add, y2 = by + c[4] + add, z2 = bz + c[5] + add;

        // v1..v4 lie on the z1 face and v5..v8 on the z2 face, in the same x/y order.
        float[] v1 = {x1,y1,z1}, v2 = {x2,y1,z1}, v3 = {x2,y2,z1}, v4 = {x1,y2,z1};
        float[] v5 = {x1,y1,z2}, v6 = {x2,y1,z2}, v7 = {x2,y2,z2}, v8 = {x1,y2,z2};

        float[] uv;
        // North is the z1 face, with its normal along -z.
        if ((uv = floats4(b, "uvNorth")) != null)
            p.quads.add(new Quad(new float[][]{v2,v1,v4,v3}, uv, mirrorU, mirrorV, texW, texH, 0,0,-1));
        if ((uv = floats4(b, "uvSouth")) != null)
            p.quads.add(new Quad(new float[][]{v5,v6,v7,v8}, uv, mirrorU, mirrorV, texW, texH, 0,0,1));
        // With mirrorU, west and east swap the side of the box they land on, and the normal's sign
        // flips with them.
        if ((uv = floats4(b, "uvWest")) != null)
            p.quads.add(new Quad(mirrorU ? new float[][]{v1,v5,v8,v4} : new float[][]{v6,v2,v3,v7},
                                 uv, mirrorU, mirrorV, texW, texH, mirrorU ? -1:1, 0,0));
        if ((uv = floats4(b, "uvEast")) != null)
            p.quads.add(new Quad(mirrorU ? new float[][]{v6,v2,v3,v7} : new float[][]{v1,v5,v8,v4},
                                 uv, mirrorU, mirrorV, texW, texH, mirrorU ? 1:-1, 0,0));
        // With mirrorV, up and down swap between the y1 and y2 faces along with the normal's sign.
        // Unmirrored, up sits at y1 with normal -y.
        if ((uv = floats4(b, "uvUp")) != null)
            p.quads.add(new Quad(mirrorV ? new float[][]{v8,v7,v3,v4} : new float[][]{v1,v2,v6,v5},
                                 uv, mirrorU, mirrorV, texW, texH, 0, mirrorV ? 1:-1, 0));
        if ((uv = floats4(b, "uvDown")) != null)
            p.quads.add(new Quad(mirrorV ? new float[][]{v1,v2,v6,v5} : new float[][]{v8,v7,v3,v4},
                                 uv, mirrorU, mirrorV, texW, texH, 0, mirrorV ? -1:1, 0));
    }

    /* ── json helpers ───────────────────────────────────────────────── */

    private static String str(JsonObject o, String key, String def) {
        // Missing keys and non-primitive values (objects, arrays, JSON null) give the default.
        return (o.has(key) && o.get(key).isJsonPrimitive()) ? o.get(key).getAsString() : def;
    }

    private static float[] texSize(JsonObject o, float defW, float defH) {
        float[] f = floats(o, "textureSize", 2);
        // A missing size or a non-positive dimension falls back to the defaults. For example, [0,
        // 32] gives the defaults.
        return (f.length == 2 && f[0] > 0 && f[1] > 0) ? f : new float[]{defW, defH};
    }

    private static float[] floats(JsonObject o, String key, int n) {
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            // At least n long: missing entries read as 0, and longer arrays are kept whole.
            float[] f = new float[Math.max(n, a.size())];
            for (int i = 0; i < a.size(); i++) f[i] = a.get(i).getAsFloat();
            return f;
        }
        // A missing or non-array key gives n zeros.
        return new float[n];
    }

    private static float[] floats4(JsonObject o, String key) {
        // An absent face key returns null, so that face gets no quad.
        if (!o.has(key)) return null;
        float[] f = floats(o, key, 4);
        return f.length >= 4 ? f : null;
    }
}

/*
 * Loads head-mounted custom geometry once from a pack's JEM and turns it into a tree of parts with
 * textured quads. On each render it bakes posed vertices by running the CEM animation and walking
 * that tree with stacked matrices. active() gates everything and triggers the lazy load(). bake()
 * caches vertices per player and per frame id, and the frame id advances whenever partialTick
 * changes. emit() writes the flat baked array to a VertexConsumer, and invalidate() resets
 * everything so the next active() reparses. resolvePlayer maps a render position back to the
 * nearest player within 0.35 blocks.
 */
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
 * Moving face features (eyes / mouth / lid) that ride the vanilla HEAD.
 *
 * Only used when a pack ships custom head-mounted geometry, detected from the
 * adopted pack's JEM head model subtree. Loaded lazily; baked vertices are
 * cached per player and frame.
 */
public final class FaceOverlay {

    /**
     * Entries with these ids are vanilla parts and are skipped in load(), so only other
     * head-attached entries count as custom face geometry.
     */
    private static final Set<String> VANILLA_IDS = Set.of(
            "head", "headwear", "body", "jacket",
            "right_arm", "left_arm", "right_sleeve", "left_sleeve",
            "right_leg", "left_leg", "right_pants", "left_pants", "root");

    /** Floats per baked vertex: position (3), uv (2), normal (3). */
    public static final int VERTEX_STRIDE = 8;
    /**
     * Measured in model pixels; divided by 16 in bake it becomes a 0.00375-block shift toward -Z.
     */
    private static final float FORWARD_BIAS_PX = 0.06F;

    /**
     * One box face: four corners in pixel units, UVs already divided by texture size, and a fixed
     * face normal.
     */
    private static final class Quad {
        final float[] xs = new float[4];
        final float[] ys = new float[4];
        final float[] zs = new float[4];
        final float[] us = new float[4];
        final float[] vs = new float[4];
        final float nx, ny, nz;

        Quad(float[][] v, float[] uv, boolean mu, boolean mv,
             float tw, float th, float nx, float ny, float nz) {
            // Mirroring swaps the UV edges. Example: uv {0,0,8,8} with no mirror gives corner u
            // {8,0,0,8} and v {0,0,8,8}; at 64x64 those become 0.125 and 0.
            final float u1 = mu ? uv[2] : uv[0], u2 = mu ? uv[0] : uv[2];
            final float v1 = mv ? uv[3] : uv[1], v2 = mv ? uv[1] : uv[3];
            final float[] cu = {u2, u1, u1, u2};
            final float[] cv = {v1, v1, v2, v2};
            for (int i = 0; i < 4; i++) {
                xs[i] = v[i][0]; ys[i] = v[i][1]; zs[i] = v[i][2];
                us[i] = cu[i] / tw; vs[i] = cv[i] / th;
            }
            this.nx = nx; this.ny = ny; this.nz = nz;
        }
    }

    /**
     * Node of the parsed tree holding its rest translate in pixels, its rotation in radians after
     * invertAxis, its uniform JEM scale, its own quads and its child parts.
     */
    private static final class Part {
        final String id;
        final float x, y, z, rx, ry, rz, scale;
        final List<Quad> quads = new ArrayList<>(2);
        final List<Part> children = new ArrayList<>(4);

        Part(String id, float x, float y, float z, float rx, float ry, float rz, float scale) {
            this.id = id; this.x = x; this.y = y; this.z = z;
            this.rx = rx; this.ry = ry; this.rz = rz; this.scale = scale;
        }
    }

    /**
     * Per-player bake state: a pooled eval context, a timestamp for the frame-time delta, and the
     * last frame id with the vertices baked for it.
     */
    private static final class FaceState {
        final EvalContext ctx = new EvalContext();
        long lastFrameNanos = System.nanoTime();
        int lastFrameId = -1;
        float[] cachedVerts;
    }

    /**
     * Weak keys let state for discarded player objects drop out without explicit removal.
     */
    private static final WeakHashMap<AbstractClientPlayer, FaceState> STATES = new WeakHashMap<>();
    /**
     * Shared by all players, so every bake between two partialTick changes gets the same id.
     */
    private static int gFrameId = 0;
    private static float gLastPartial = Float.NaN;

    private static List<Part> roots;   // null = no custom-geometry face
    /**
     * Set before parsing, so a failed or empty load is not retried until invalidate().
     */
    private static boolean tried;
    private static boolean warnedOnce;

    private FaceOverlay() { }

    /**
     * Clears parsed geometry and every player's cache so the next active() reparses the pack; the
     * bake-failure warning can be logged again.
     */
    public static void invalidate() {
        roots = null; tried = false; warnedOnce = false;
        STATES.clear();
    }

    /**
     * True only when face-bone animation is enabled AND the pack ships custom
     * head-mounted geometry.
     */
    public static boolean active() {
        // The config is checked before load(), so a disabled feature never parses the pack.
        SmoothAnimConfig cfg = SmoothAnimConfig.get();
        if (!cfg.enabled || !cfg.procedural.cemAnimation) return false;
        load();
        return roots != null;
    }

    /**
     * Frames are inferred from partialTick changes, and consecutive calls with an equal value
     * share an id. The NaN start makes the first call always increment, since NaN compares unequal
     * to everything.
     */
    private static int frameId(float partialTick) {
        if (partialTick != gLastPartial) { gLastPartial = partialTick; gFrameId++; }
        return gFrameId;
    }

    private static void load() {
        if (tried) return;
        tried = true;
        // A dedicated face pack is preferred over the adopted body pack.
        CemContent.AdoptedPack pack = CemContent.facePack();
        if (pack == null) pack = CemContent.adoptedPack();   // fall back to the adopted body pack
        if (pack == null) return;
        try {
            JsonObject jem = JsonParser.parseString(pack.jem()).getAsJsonObject();
            // Root texture size defaults to 64x64 when it is missing or non-positive.
            float[] texSize = texSize(jem, 64, 64);
            List<Part> out = new ArrayList<>();
            // Returning here leaves roots null while tried stays true.
            if (!jem.has("models") || !jem.get("models").isJsonArray()) return;
            for (JsonElement el : jem.getAsJsonArray("models")) {
                JsonObject entry = el.getAsJsonObject();
                if (!"head".equals(str(entry, "part", null))) continue;
                String id = str(entry, "id", "");
                if (VANILLA_IDS.contains(id)) continue;
                if (entry.has("model")) {
                    // If the external model file cannot be read (null), the entry falls through
                    // and is parsed inline below.
                    String jpm = CemContent.readPackFile(pack.dir(), entry.get("model").getAsString(), pack.packId());
                    if (jpm != null) {
                        JsonObject jpmRoot = JsonParser.parseString(jpm).getAsJsonObject();
                        // The entry's own id, translate and invertAxis place the file's geometry.
                        for (String k : new String[] {"id", "translate", "invertAxis"})
                            if (entry.has(k)) jpmRoot.add(k, entry.get(k));
                        // The external file's own textureSize wins over the root JEM's size.
                        out.add(parsePart(jpmRoot, texSize(jpmRoot, texSize[0], texSize[1]), ""));
                        continue;
                    }
                }
                out.add(parsePart(entry, texSize, ""));
            }
            // With no custom head entries, roots stays null and active() reports false.
            if (out.isEmpty()) return;
            roots = out;
            SmoothAnim.LOGGER.info("[cem] face overlay active: {} head-mounted geometry tree(s) from {}",
                    out.size(), pack.packId());
        } catch (Exception e) {
            // Any parse error leaves roots null, which disables the overlay until invalidate().
            SmoothAnim.LOGGER.error("[cem] failed to parse face geometry from face/body pack", e);
        }
    }

    /** Bake posed face quads, or null when there is no custom-geometry face. */
    public static float[] bake(AbstractClientPlayer player, float partialTick) {
        if (!active()) return null;
        CemAnim anim = CemContent.faceAnim();
        if (anim == null) anim = CemContent.get();   // fall back to the main CEM animation
        if (anim == null) return null;
        FaceState st = STATES.computeIfAbsent(player, p -> new FaceState());
        final int fid = frameId(partialTick);
        // Repeated calls in the same frame return the same array object without re-evaluating.
        if (fid == st.lastFrameId && st.cachedVerts != null) return st.cachedVerts;
        st.lastFrameId = fid;
        try {
            EvalContext ctx = st.ctx; // pooled per player
            long now = System.nanoTime();
            // Example: bakes 16 ms apart give 0.016 s. The first bake measures from when the
            // FaceState was created.
            float frameTime = (float) ((now - st.lastFrameNanos) / 1_000_000_000.0);
            st.lastFrameNanos = now;
            // Non-positive gaps, or gaps over 0.25 s such as after a pause, are replaced by a
            // nominal 0.05 s.
            if (frameTime <= 0f || frameTime > 0.25f) frameTime = 0.05f;
            CemVariableBinding.apply(ctx, player, partialTick, frameTime, fid);
            // These are set after the binding so that they override whatever values it wrote for
            // the player.
            ctx.set("head_pitch", 0f);   // neutral head pitch and distance for the face
            ctx.set("distance", 0f);
            anim.eval(ctx);   // only runs when geometry exists

            // The shared buffer is reused by every bake and copied out by toFloatArray, so cached
            // arrays do not change when later bakes run.
            BAKE_BUF.clear();
            // Lift the worn face slightly forward (-Z is the face side; px units).
            Matrix4f m = new Matrix4f().translate(0f, 0f, -FORWARD_BIAS_PX / 16f);
            for (Part root : roots) walk(root, m, ctx, BAKE_BUF);
            // A null cache is not treated as a hit at the check above, so an empty result is
            // rebaked on the next call in the same frame.
            st.cachedVerts = BAKE_BUF.isEmpty() ? null : BAKE_BUF.toFloatArray();
            return st.cachedVerts;
        } catch (Exception e) {
            if (!warnedOnce) {
                warnedOnce = true;
                SmoothAnim.LOGGER.error("[cem] face overlay bake failed — overlay disabled this session", e);
            }
            // One failure turns the overlay off for every player until invalidate(), and only the
            // first failure is logged.
            roots = null;
            return null;
        }
    }

    /**
     * Shared scratch storage used by all bakes, so bakes must not run concurrently.
     */
    private static final FloatArrayList BAKE_BUF = new FloatArrayList(2048);
    private static final Vector3f V = new Vector3f();

    /**
     * Depth-first traversal in which each child's matrix starts from its parent's, so children
     * inherit the full parent pose.
     */
    private static void walk(Part p, Matrix4f parent, EvalContext ctx, FloatArrayList out) {
        final String id = p.id;
        // Skip parts (and their children) hidden via `.visible = 0`.
        final String kVis = id + ".visible";
        // A part is shown when the key is absent or set to any nonzero value.
        if (ctx.has(kVis) && ctx.get(kVis) == 0f) return;
        // Animated values replace the rest values rather than adding to them.
        final float tx = ch(ctx, id, ".tx", p.x), ty = ch(ctx, id, ".ty", p.y), tz = ch(ctx, id, ".tz", p.z);
        final float rx = ch(ctx, id, ".rx", p.rx), ry = ch(ctx, id, ".ry", p.ry), rz = ch(ctx, id, ".rz", p.rz);
        // Scale channels: a lone `.sz` scales all three axes; otherwise per-axis `.sx`/`.sy`/`.sz`,
        // each defaulting to the part's JEM scale.
        float sx = ch(ctx, id, ".sx", Float.NaN), sy = ch(ctx, id, ".sy", Float.NaN), sz = ch(ctx, id, ".sz", Float.NaN);
        // Example: only .sz=2 gives a scale of (2,2,2). Only .sx=2 gives (2, scale, scale).
        if (Float.isNaN(sx) && Float.isNaN(sy) && !Float.isNaN(sz)) { sx = sy = sz; }
        else { if (Float.isNaN(sx)) sx = p.scale; if (Float.isNaN(sy)) sy = p.scale; if (Float.isNaN(sz)) sz = p.scale; }

        // m = parent · T · R · S
        Matrix4f m = new Matrix4f(parent).translate(tx / 16f, ty / 16f, tz / 16f);
        // rotateZYX post-multiplies Z, then Y, then X, so points turn about X first. Identity
        // rotation and scale are skipped.
        if (rx != 0 || ry != 0 || rz != 0) m.rotateZYX(rz, ry, rx);
        if (sx != 1f || sy != 1f || sz != 1f) m.scale(sx, sy, sz);

        for (Quad q : p.quads) {
            for (int i = 0; i < 4; i++) {
                // Pixel coordinates are converted to blocks by dividing by 16.
                V.set(q.xs[i] / 16f, q.ys[i] / 16f, q.zs[i] / 16f);
                m.transformPosition(V);
                out.add(V.x); out.add(V.y); out.add(V.z);
                out.add(q.us[i]); out.add(q.vs[i]);
                V.set(q.nx, q.ny, q.nz);
                // transformDirection ignores translation, and normalize removes the stretch that
                // scaling adds.
                m.transformDirection(V).normalize();
                out.add(V.x); out.add(V.y); out.add(V.z);
            }
        }
        for (Part c : p.children) walk(c, m, ctx, out);
    }

    /** Bone channel: the CEM global context (`head.ty`) if present, else the rest value. */
    private static float ch(EvalContext ctx, String id, String channel, float rest) {
        final String k = id + channel;
        // Keys take the form partId plus channel, for example "eyes.rx".
        return ctx.has(k) ? ctx.get(k) : rest;
    }

    /** Resolve the player whose interpolated position lies within 0.35 blocks of {@code (x,y,z)}, or null. */
    public static AbstractClientPlayer resolvePlayer(double x, double y, double z) {
        // Uses the partial tick that CemVariableBinding recorded for the current render.
        return resolvePlayer(x, y, z, CemVariableBinding.renderPartialTick());
    }

    public static AbstractClientPlayer resolvePlayer(double x, double y, double z, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        AbstractClientPlayer best = null;
        // The radius is compared squared (0.1225). Only strictly closer players win, so the
        // nearest player inside the radius is returned.
        double bestD = 0.35 * 0.35;
        for (AbstractClientPlayer p : level.players()) {
            // Interpolates from the previous-tick position xo toward the current one, so the match
            // follows the rendered position.
            double px = p.xo + (p.getX() - p.xo) * partialTick;
            double py = p.yo + (p.getY() - p.yo) * partialTick;
            double pz = p.zo + (p.getZ() - p.zo) * partialTick;
            double dx = px - x, dy = py - y, dz = pz - z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * Reads VERTEX_STRIDE floats per vertex, so verts must be a multiple of 8 long. Positions go
     * through the pose matrix and normals through the pose; colour is white and overlay is none.
     */
    public static void emit(VertexConsumer vc, PoseStack.Pose pose, float[] verts, int light) {
        for (int i = 0; i < verts.length; i += VERTEX_STRIDE) {
            vc.addVertex(pose.pose(), verts[i], verts[i + 1], verts[i + 2])
                    .setColor(-1)
                    .setUv(verts[i + 3], verts[i + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, verts[i + 5], verts[i + 6], verts[i + 7]);
        }
    }

    private static Part parsePart(JsonObject o, float[] texSize, String parentInvert) {
        return parsePart(o, texSize, parentInvert, 0);
    }

    private static Part parsePart(JsonObject o, float[] texSize, String parentInvert, int depth) {
        // Nesting deeper than 64 levels throws, and load() catches the exception, so the overlay
        // stays inactive.
        if (depth > 64) throw new IllegalArgumentException("Face model nesting exceeds 64 parts");
        // A node without its own invertAxis inherits its parent's setting.
        final String invert = str(o, "invertAxis", parentInvert);
        final boolean ix = invert.contains("x"), iy = invert.contains("y"), iz = invert.contains("z");

        final float[] tr = floats(o, "translate", 3);
        final float[] rot = floats(o, "rotate", 3);
        // Example: invertAxis "xy" with translate {2,3,4} gives (-2,-3,4). Rotate degrees are
        // negated the same way, then converted to radians.
        final float tx = ix ? -tr[0] : tr[0];
        final float ty = iy ? -tr[1] : tr[1];
        final float tz = iz ? -tr[2] : tr[2];
        final float rx = (float) Math.toRadians(ix ? -rot[0] : rot[0]);
        final float ry = (float) Math.toRadians(iy ? -rot[1] : rot[1]);
        final float rz = (float) Math.toRadians(iz ? -rot[2] : rot[2]);

        final float scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;

        // A node without textureSize inherits its parent's size, and that size is passed down to
        // its children.
        final float[] ts = texSize(o, texSize[0], texSize[1]);
        final boolean mirrorU = str(o, "mirrorTexture", "").contains("u");
        final boolean mirrorV = str(o, "mirrorTexture", "").contains("v");

        Part p = new Part(str(o, "id", ""), tx, ty, tz, rx, ry, rz, scale);

        if (o.has("boxes")) {
            for (JsonElement b : o.getAsJsonArray("boxes")) {
                addBox(p, b.getAsJsonObject(), ix, iy, iz, mirrorU, mirrorV, ts[0], ts[1]);
            }
        }
        // Both submodels and models become children, with submodels added first.
        if (o.has("submodels")) for (JsonElement s : o.getAsJsonArray("submodels"))
            p.children.add(parsePart(s.getAsJsonObject(), ts, invert, depth + 1));
        if (o.has("models")) for (JsonElement s : o.getAsJsonArray("models"))
            p.children.add(parsePart(s.getAsJsonObject(), ts, invert, depth + 1));
        return p;
    }

    private static void addBox(Part p, JsonObject b, boolean ix, boolean iy, boolean iz,
                               boolean mu, boolean mv, float tw, float th) {
        // A missing coordinates key yields six zeros, giving a zero-size box at the origin.
        final float[] c = floats(b, "coordinates", 6);
        if (c.length < 6) return;
        // Inverting an axis mirrors the box about zero. Example: x=1, width 2 with ix gives bx=-3,
        // spanning -3..-1, the mirror of 1..3.
        final float bx = ix ? -c[0] - c[3] : c[0];
        final float by = iy ? -c[1] - c[4] : c[1];
        final float bz = iz ? -c[2] - c[5] : c[2];
        // sizeAdd grows the box outward on every side, by the same amount at both ends of each
        // axis.
        final float add = b.has("sizeAdd") ? b.get("sizeAdd").getAsFloat() : 0f;

        final float x1 = bx - add, y1 = by - add, z1 = bz - add;
        final float x2 = bx + c[3] + add, y2 = by + c[4] + add, z2 = bz + c[5] + add;

        // Corners v1 to v4 lie on the z1 plane and v5 to v8 on the z2 plane.
        final float[] v1 = {x1, y1, z1}, v2 = {x2, y1, z1}, v3 = {x2, y2, z1}, v4 = {x1, y2, z1};
        final float[] v5 = {x1, y1, z2}, v6 = {x2, y1, z2}, v7 = {x2, y2, z2}, v8 = {x1, y2, z2};

        float[] uv;
        // Only faces that have a uv entry produce quads. The north face sits on z1 with a -Z
        // normal.
        if ((uv = floats4(b, "uvNorth")) != null)
            p.quads.add(new Quad(new float[][]{v2, v1, v4, v3}, uv, mu, mv, tw, th, 0, 0, -1));
        if ((uv = floats4(b, "uvSouth")) != null)
            p.quads.add(new Quad(new float[][]{v5, v6, v7, v8}, uv, mu, mv, tw, th, 0, 0, 1));
        // With mirrorU, the west and east faces swap corner sets and normal signs. Up and down do
        // the same with mirrorV.
        if ((uv = floats4(b, "uvWest")) != null)
            p.quads.add(new Quad(mu ? new float[][]{v1, v5, v8, v4} : new float[][]{v6, v2, v3, v7},
                    uv, mu, mv, tw, th, mu ? -1 : 1, 0, 0));
        if ((uv = floats4(b, "uvEast")) != null)
            p.quads.add(new Quad(mu ? new float[][]{v6, v2, v3, v7} : new float[][]{v1, v5, v8, v4},
                    uv, mu, mv, tw, th, mu ? 1 : -1, 0, 0));
        if ((uv = floats4(b, "uvUp")) != null)
            p.quads.add(new Quad(mv ? new float[][]{v8, v7, v3, v4} : new float[][]{v1, v2, v6, v5},
                    uv, mu, mv, tw, th, 0, mv ? 1 : -1, 0));
        if ((uv = floats4(b, "uvDown")) != null)
            p.quads.add(new Quad(mv ? new float[][]{v1, v2, v6, v5} : new float[][]{v8, v7, v3, v4},
                    uv, mu, mv, tw, th, 0, mv ? -1 : 1, 0));
    }

    private static String str(JsonObject o, String key, String def) {
        // A non-primitive value such as an object or array falls back to the default.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    private static float[] texSize(JsonObject o, float defW, float defH) {
        float[] f = floats(o, "textureSize", 2);
        // A missing size, or a width or height that is zero or negative, falls back to the
        // inherited size.
        return f.length == 2 && f[0] > 0 && f[1] > 0 ? f : new float[]{defW, defH};
    }

    private static float[] floats(JsonObject o, String key, int n) {
        // A missing key or a non-array value yields n zeros. Longer arrays keep their full length.
        if (!o.has(key) || !o.get(key).isJsonArray()) return new float[n];
        JsonArray a = o.getAsJsonArray(key);
        float[] f = new float[Math.max(n, a.size())];
        for (int i = 0; i < a.size(); i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    private static float[] floats4(JsonObject o, String key) {
        // A present key always yields at least four values, zero-padded if short, so its face is
        // emitted.
        if (!o.has(key)) return null;
        float[] f = floats(o, key, 4);
        return f.length >= 4 ? f : null;
    }
}

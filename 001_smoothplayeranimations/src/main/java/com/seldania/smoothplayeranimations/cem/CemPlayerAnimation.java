package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.ClientGui;
import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.Bones;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Provides per-frame bone transforms for one player from a {@link CemAnim}.
 *
 * <p>The CEM recipe is evaluated at most once per distinct simulation instant; each queried bone
 * then receives the part's rotation and its translation offset from the measured rest baseline.
 */
public final class CemPlayerAnimation implements IAnimation {
    private final AbstractClientPlayer player;
    private final CemAnim anim;

    /** The persistent per-player state (look smoothing, continuous yaw, position snapshot). */
    private static final class CemState {
        /** Persistent context; pack variables carry over between evaluations. */
        final EvalContext ctx = new EvalContext();
        /** Simulation time (seconds) of the last evaluation, to skip a repeated call for the same instant. */
        double lastSimTime = Double.NaN;
        /**
         * Continuous (unwrapped) yaw in degrees fed to the CEM as {@code rot_y}, and the raw yaw it was
         * last advanced from.
         */
        float contYaw, lastRawYaw;
        /**
         * Tick endpoints and the last rendered yaw, used to interpolate the body yaw while LeaWind owns
         * the player's yaw.
         */
        float leaWindPrevYaw, leaWindCurrYaw, leaWindRenderedYaw;
        /**
         * Sentinel that never equals a real tick count, so the first LeaWind sample always records
         * fresh tick endpoints.
         */
        int leaWindYawTick = Integer.MIN_VALUE;
        boolean yawInit;
        /** Smoothed look angles in degrees; NaN until seeded. */
        float prevHeadPitch = Float.NaN, prevHeadYaw = Float.NaN;
        /**
         * True while crouching, swimming, crawling or swinging; the bone base position is then held at
         * the last snapshot taken while not displacing.
         */
        boolean displacing;
        /** Per-part base position snapshot (x, y, z) and whether it has been taken. */
        final float[] pivot = new float[CemPlayerAnimation.POS_PARTS.length * 3];
        /**
         * A part stays unset until it is first queried outside a displacing pose. Until then a
         * displacing query uses the bone's live position.
         */
        final boolean[] pivotSet = new boolean[CemPlayerAnimation.POS_PARTS.length];
    }

    /** True when this player is currently in a displacing pose (crouch, swim, crawl or swing). */
    public static boolean isDisplacing(AbstractClientPlayer p) {
        CemState st = STATES.get(p);
        return st != null && st.displacing;
    }

    /**
     * Weak keys let a player's state go once the player object is no longer referenced elsewhere.
     * One entry is shared by every animation built for that player.
     */
    private static final Map<AbstractClientPlayer, CemState> STATES = new WeakHashMap<>();
    /**
     * Shared across all players and bumped once per real evaluation, so frame_counter counts
     * evaluations globally, not per player.
     */
    private static int gFrameId;

    /** Drops the cached rest baseline and all per-player state after a content reload. */
    public static void onContentReload() {
        // Forces the baseline to be measured again, against the reloaded recipe, on the next bone
        // query.
        restBaseline = null;
        STATES.clear();
    }

    public CemPlayerAnimation(AbstractClientPlayer player, CemAnim anim) {
        this.player = player;
        this.anim = anim;
        // Reusing the existing entry means a rebuilt animation for the same player keeps its yaw,
        // smoothing and snapshot instead of snapping.
        this.state = STATES.computeIfAbsent(player, p -> new CemState());
        if (!loggedInstall) {
            loggedInstall = true;
            SmoothAnim.LOGGER.info("[cem] CemPlayerAnimation installed (persistent per-player state).");
        }
    }
    private static boolean loggedInstall;

    /** The persistent per-player state (look smoothing, continuous yaw, position snapshot). */
    private final CemState state;

    /** The CEM content generation this animation was built at. */
    private final int contentGen = CemContent.generation();

    /** True once the CEM content generation has changed since this animation was built. */
    public boolean isStale() {
        return contentGen != CemContent.generation();
    }

    @Override public boolean isActive() { return true; }

    @Override public void setupAnim(AnimationData data) {}

    /**
     * Binds the player's variables and evaluates the pack recipe once per distinct simulation instant,
     * so every bone query in one frame sees the same state.
     */
    private void ensureEvaluated() {
        float partial = CemVariableBinding.renderPartialTick();
        double simTime = (player.tickCount + partial) * 0.05;  // seconds at 20 ticks per second
        // Exact equality makes every further bone query at the same instant a no-op. The context
        // then still holds this frame's results.
        if (simTime == state.lastSimTime) return;
        // Elapsed time since the previous evaluation; 1/20 on the first sample.
        float dt0 = Double.isNaN(state.lastSimTime) ? 0.05f : (float) (simTime - state.lastSimTime);
        state.lastSimTime = simTime;
        EvalContext c = state.ctx;

        // A non-positive or over-0.25 s step (pause, hitch, rewind) falls back to the nominal 1/20
        // and reseeds the yaw and look state.
        boolean reset = dt0 <= 0f || dt0 > 0.25f;
        float ft = reset ? 0.05f : dt0;
        // The binding runs first, so the rot_y, head and rot_x values set below overwrite the
        // plain interpolated ones it writes.
        CemVariableBinding.apply(c, player, partial, ft, ++gFrameId);
        // Accumulate yaw deltas into a continuous angle so rot_y never jumps on wrap-around.
        boolean inGui = ClientGui.screen(Minecraft.getInstance()) != null;
        boolean leaWind = LeaWindCompat.ownsYaw(player);
        float yaw = player.getYRot();
        // The first sample, a reset step, or any frame in a GUI reseeds the yaw trackers without
        // advancing contYaw.
        if (state.yawInit && !reset && !inGui) {
            if (leaWind) {
                // Interpolate between the yaw sampled at the previous and current tick.
                if (state.leaWindYawTick != player.tickCount) {
                    state.leaWindPrevYaw = state.leaWindCurrYaw;
                    state.leaWindCurrYaw = yaw;
                    state.leaWindYawTick = player.tickCount;
                }
                // Example: previous 170 and current -170 give a wrapped step of 20, so at partial
                // 0.5 the rendered yaw is 180 rather than 0.
                float rawRenderedYaw = state.leaWindPrevYaw
                        + CemMath.wrap180(state.leaWindCurrYaw - state.leaWindPrevYaw) * partial;
                state.contYaw += CemMath.wrap180(rawRenderedYaw - state.leaWindRenderedYaw);
                state.leaWindRenderedYaw = rawRenderedYaw;
                // Keeping lastRawYaw current lets the non-LeaWind path resume without a jump when
                // LeaWind releases the yaw.
                state.lastRawYaw = yaw;
            } else {
                // Example: last 179, now -179. The wrapped delta adds 2 to contYaw instead of
                // subtracting 358.
                state.contYaw += CemMath.wrap180(yaw - state.lastRawYaw);
                state.lastRawYaw = yaw;
                // Holding the LeaWind endpoints at the live yaw means LeaWind taking over starts
                // interpolating from here, not from stale values.
                state.leaWindPrevYaw = yaw;
                state.leaWindCurrYaw = yaw;
                state.leaWindRenderedYaw = yaw;
                state.leaWindYawTick = player.tickCount;
            }
        } else {
            state.yawInit = true;
            state.lastRawYaw = yaw;
            state.leaWindPrevYaw = yaw;
            state.leaWindCurrYaw = yaw;
            state.leaWindRenderedYaw = yaw;
            state.leaWindYawTick = player.tickCount;
        }
        c.set("rot_y", (float) Math.toRadians(state.contYaw)); // continuous, wrap-free

        // Look: head yaw relative to the body, and pitch, both smoothed. Disabled in a GUI.
        if (inGui) {
            LeaWindCompat.suppressLookVars(c);
            // NaN makes the smoothing reseed from the live angles once the GUI closes.
            state.prevHeadPitch = Float.NaN;
            state.prevHeadYaw = Float.NaN;
        } else {
            float targetPitch = player.getXRot();
            // Head yaw is clamped to ±75°; it is zero while LeaWind owns the yaw.
            float targetYaw = leaWind ? 0f
                    : Math.max(-75f, Math.min(75f, CemMath.wrap180(player.yHeadRot - player.yBodyRot)));
            // A reset step snaps straight to the target, so a hitch never produces a long catch-up
            // swing.
            if (Float.isNaN(state.prevHeadPitch) || reset) { state.prevHeadPitch = targetPitch; state.prevHeadYaw = targetYaw; }
            // Example: at 20 fps, 40 × 0.05 = 2 clamps to 1 and the look snaps. At 60 fps, ft ≈
            // 0.0167 gives a ≈ 0.67.
            float a = Math.min(1f, 40f * ft);   // exponential smoothing at a rate of 40 per second
            state.prevHeadPitch += (targetPitch - state.prevHeadPitch) * a;
            if (leaWind) state.prevHeadYaw = 0f;
            else state.prevHeadYaw += CemMath.wrap180(targetYaw - state.prevHeadYaw) * a;  // wrap-aware

            float pitch = (float) Math.toRadians(state.prevHeadPitch);
            float yr = (float) Math.toRadians(state.prevHeadYaw);
            // head_yaw and head_pitch stay in degrees, while rot_x is in radians.
            c.set("head_yaw", state.prevHeadYaw);
            c.set("head_pitch", state.prevHeadPitch);
            c.set("rot_x", pitch);
            anim.applyRootLook(c, pitch, yr, leaWind);
        }

        // Computed before eval so every bone query this frame sees the same pose decision.
        state.displacing = player.isCrouching() || player.isSwimming() || player.isVisuallyCrawling()
                || PlayerAnimManager.attackAnim(player, 1f) > 0f || PlayerAnimManager.isSwinging(player);

        // Evaluated last, after every variable for this instant is set.
        anim.eval(c);
    }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        ensureEvaluated();
        PartKeys k = KEYS.get(bone.getName());
        // Bones with no registered CEM part keep whatever transform they already have.
        if (k == null) return;
        EvalContext c = state.ctx;
        // The first animation to reach this measures the shared baseline. Every later one reuses
        // it until a content reload.
        float[] rest = restBaseline(anim);
        int pi = k.pi; int p3 = pi * 3;
        // Translation offset from the part's rest position.
        float dx = c.get(k.tx) - rest[p3];
        float dy = c.get(k.ty) - rest[p3 + 1];
        float dz = c.get(k.tz) - rest[p3 + 2];
        // While displacing, the offset is applied to the last snapshot base; otherwise to the bone's
        // current position, which also refreshes the snapshot.
        float bpx, bpy, bpz;
        // Displacing with no snapshot yet falls through to the live position but does not record
        // it.
        if (state.displacing && state.pivotSet[pi]) {
            bpx = state.pivot[p3]; bpy = state.pivot[p3 + 1]; bpz = state.pivot[p3 + 2];
        } else {
            bpx = Bones.posX(bone); bpy = Bones.posY(bone); bpz = Bones.posZ(bone);
            if (!state.displacing) {
                state.pivot[p3] = bpx; state.pivot[p3 + 1] = bpy; state.pivot[p3 + 2] = bpz;
                state.pivotSet[pi] = true;
            }
        }
        Bones.posX(bone, bpx + TX_SCALE * dx);
        Bones.posY(bone, bpy - TY_SCALE * dy);          // CEM +Y up → engine -Y
        Bones.posZ(bone, bpz + TZ_SCALE * dz);

        // While LeaWind owns the yaw, the head's Y rotation is left untouched.
        if (k.pi == 1 && LeaWindCompat.ownsYaw(player)) {
            Bones.rotX(bone, c.get(k.rx));
            Bones.rotZ(bone, c.get(k.rz));
        } else {
            Bones.rotX(bone, c.get(k.rx));
            Bones.rotY(bone, c.get(k.ry));
            Bones.rotZ(bone, c.get(k.rz));
        }
    }

    /** Variable names for one CEM part's rotation and translation. */
    private static final class PartKeys {
        final int pi; final String rx, ry, rz, tx, ty, tz;
        PartKeys(String cemPart, int pi) {
            this.pi = pi;
            this.rx = cemPart + ".rx"; this.ry = cemPart + ".ry"; this.rz = cemPart + ".rz";
            this.tx = cemPart + ".tx"; this.ty = cemPart + ".ty"; this.tz = cemPart + ".tz";
        }
    }

    /** Scale applied to the translation offset per axis. */
    private static final float TX_SCALE = 1f, TY_SCALE = 1f, TZ_SCALE = 1f;

    /**
     * The order must match the indices passed to reg. Snapshot and baseline arrays are indexed by
     * them, three floats per part.
     */
    private static final String[] POS_PARTS = {"body", "head", "right_arm", "left_arm", "right_leg", "left_leg"};

    /** Bone name → CEM part keys. */
    private static final Map<String, PartKeys> KEYS = new HashMap<>();
    /** Register a CEM part under each of its bone names. */
    private static void reg(String cemPart, int pi, String... palNames) {
        PartKeys k = new PartKeys(cemPart, pi);
        // Several bone names map to one shared PartKeys instance.
        for (String n : palNames) KEYS.put(n, k);
    }
    static {
        reg("body",      0, "torso");
        reg("head",      1, "head");
        reg("right_arm", 2, "right_arm", "rightarm");
        reg("left_arm",  3, "left_arm", "leftarm");
        reg("right_leg", 4, "right_leg", "rightleg");
        reg("left_leg",  5, "left_leg", "leftleg");
    }

    /**
     * Rest translation of each part in {@link #POS_PARTS}, subtracted from the evaluated translation.
     * Measured once by settling the recipe at rest and then averaging over one full walk cycle.
     */
    private static volatile float[] restBaseline;   // POS_PARTS x (tx, ty, tz)
    private static float[] restBaseline(CemAnim anim) {
        float[] r = restBaseline; if (r != null) return r;
        EvalContext rc = new EvalContext();
        // Let stateful pack variables settle at rest before sampling.
        for (int i = 0; i < 40; i++) {
            // 1.5707964 (π/2) is the var.ls the binding produces for a limb swing of 0.
            rc.set("limb_swing", 0f); rc.set("limb_speed", 0f); rc.set("var.ls", 1.5707964f);
            rc.set("age", i); rc.set("frame_time", 0.05f); rc.set("frame_counter", i);
            rc.set("is_paused", 0f); rc.set("is_on_ground", 1f);
            anim.eval(rc);
        }
        // Average over N evenly spaced phases of one walk cycle (var.ls 0..2π).
        final int N = 24;
        r = new float[POS_PARTS.length * 3];
        for (int s = 0; s < N; s++) {
            // 24 phases, 15° apart, over 0 to 2π.
            float ls = (float) (2.0 * Math.PI * s / N);
            // Inverts var.ls = limb_swing × 0.58 + π/2. Example: ls = 0 gives limb_swing ≈ -2.708.
            rc.set("var.ls", ls); rc.set("limb_swing", (float) ((ls - 1.5707963267948966) / 0.58));
            anim.eval(rc);
            for (int q = 0; q < POS_PARTS.length; q++) {
                String pp = POS_PARTS[q];
                r[q * 3] += rc.get(pp + ".tx"); r[q * 3 + 1] += rc.get(pp + ".ty"); r[q * 3 + 2] += rc.get(pp + ".tz");
            }
        }
        // Turns the sums into per-component means.
        for (int k = 0; k < r.length; k++) r[k] /= N;
        restBaseline = r;
        return r;
    }

}

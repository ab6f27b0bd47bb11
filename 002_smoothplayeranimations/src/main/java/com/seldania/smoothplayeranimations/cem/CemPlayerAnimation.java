package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.Bones;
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
 * The algorithmic CEM animator: an always-active {@link IAnimation} that
 * poses each bone from the CEM expression values.
 *
 * <p>Per-player state is held in a {@link Map} keyed weakly by the player
 * entity, so it survives re-creation of the animation instance. One
 * evaluation per simulated frame computes the whole pose; the per-bone
 * callbacks read from that single pose so all bones move coherently.
 */
public final class CemPlayerAnimation implements IAnimation {
    private final AbstractClientPlayer player;
    /** Animation being driven. */
    private final CemAnim anim;
    /** Mutable per-player state, shared across instances for the same player. */
    private final CemState state;
    /** Content generation this instance was built against; stale vs the live
     *  {@link CemContent#generation()} means the content was reloaded. */
    private final int contentGen = CemContent.generation();
    /** Logs the install message only once. */
    private static boolean loggedInstall;

    /** All per-player state; dropped on a content reload. */
    private static final class CemState {
        final EvalContext ctx = new EvalContext();
        /**
         * NaN marks "never evaluated". A comparison with NaN is always false, so the first call
         * never short-circuits.
         */
        double lastSimTime = Double.NaN;
        float contYaw;
        float lastRawYaw;
        boolean yawInit;
        float smMoveFwd;
        float smMoveStrafe;

        // Eased look target.
        float prevHeadPitch = Float.NaN;
        /**
         * NaN means the eased head is re-seeded from the target on the next look frame.
         */
        float prevHeadYaw = Float.NaN;

        // Displacement bookkeeping for the anchor guard below.
        boolean displacing;
        // Per-part pivot captured while not displacing; used as the position
        // anchor while displacing. Indexed as POS_PARTS.
        final float[] pivot = new float[POS_PARTS.length * 3];
        /**
         * Until a part's pivot is captured, displacement falls back to the live bone position.
         */
        final boolean[] pivotSet = new boolean[POS_PARTS.length];
    }

    /** True while {@code p} was crouching, swimming, crawling, attacking or
     *  swinging at its last evaluation. False for unknown players. */
    public static boolean isDisplacing(AbstractClientPlayer p) {
        CemState st = STATES.get(p);
        // Players never animated, or dropped on reload, read as not displacing.
        return st != null && st.displacing;
    }

    /**
     * Weak keys release a player's state once the entity is no longer referenced elsewhere.
     */
    private static final Map<AbstractClientPlayer, CemState> STATES =
            new WeakHashMap<>();

    /** Shared frame counter passed to {@link CemVariableBinding#apply}, bumped once per evaluation. */
    private static int gFrameId;

    /** Drops all per-player state and the rest baseline on a content reload.
     *  Called from {@link CemContent#invalidate()}. */
    public static void onContentReload() {
        restBaseline = null;
        // Eased values and pivots from the old content must not carry into the new one.
        STATES.clear();
    }

    /** Movement-input smoothing time constant (s). */
    private static final float MOVE_SMOOTH_TAU = 0.12f;

    private static float wrap180(float d) {
        // Java's % keeps the sign, so d lies in (-360, 360) before folding. For example, 350
        // becomes -10 and -190 becomes 170.
        d %= 360f;
        return d > 180f ? d - 360f : (d < -180f ? d + 360f : d);
    }

    public CemPlayerAnimation(AbstractClientPlayer player, CemAnim anim) {
        this.player = player;
        this.anim = anim;
        // Shared per player, so a re-created instance resumes the yaw and easing state instead of
        // snapping.
        this.state = STATES.computeIfAbsent(player, p -> new CemState());
        if (!loggedInstall) {
            loggedInstall = true;
            SmoothAnim.LOGGER.info("[cem] CemPlayerAnimation installed (persistent per-player state).");
        }
    }

    /** @return true if this instance is bound to a now-replaced content generation. */
    public boolean isStale() {
        return contentGen != CemContent.generation();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void setupAnim(AnimationData data) {
        // Pose data is applied to the bones in get3DTransform.
    }

    /**
     * Ensures the expression context holds this frame's pose for the player.
     * One evaluation per simulated time; subsequent bone callbacks in the same
     * frame reuse the memoized values.
     */
    private void ensureEvaluated() {
        float tickDelta = CemVariableBinding.renderPartialTick();
        // tickCount counts 1/20 s ticks. For example, tick 100 with a partial tick of 0.5 gives
        // 5.025 s.
        double simTime = (player.tickCount + tickDelta) * 0.05;
        // Every bone callback in one frame sees the same tick and partial tick, so exact equality
        // detects the repeat.
        if (simTime == state.lastSimTime) return; // already evaluated this frame
        // The first evaluation assumes one tick (0.05 s).
        float frameTime = Double.isNaN(state.lastSimTime) ? 0.05f : (float) (simTime - state.lastSimTime);
        state.lastSimTime = simTime;

        EvalContext ctx = state.ctx;
        // A non-positive or large step (e.g. after a pause) is treated as a
        // fresh start with a nominal step instead of one big time step.
        boolean resumed = frameTime <= 0f || frameTime > 0.25f;
        if (resumed) frameTime = 0.05f;
        CemVariableBinding.apply(ctx, player, tickDelta, frameTime, ++gFrameId);

        // rot_y: continuous, unwrapped player yaw, integrated from the
        // wrap-corrected per-frame delta of getYRot(). On the first frame, on
        // resume, while a screen is open or in LeaWind third person it only
        // re-baselines and contributes 0.
        boolean inGui = Minecraft.getInstance().screen != null;
        boolean leaWindTp = LeaWindCompat.isActiveThirdPerson();
        float rawYaw = player.getYRot();
        if (!state.yawInit || resumed || inGui || leaWindTp) {
            state.yawInit = true;
        } else {
            // The delta is wrapped so crossing ±180 adds a small step: a raw yaw from 179 to -179
            // adds +2, not -358. contYaw itself is unbounded.
            state.contYaw += wrap180(rawYaw - state.lastRawYaw);
        }
        state.lastRawYaw = rawYaw;
        // rot_y is fed in radians.
        state.ctx.set("rot_y", (float) Math.toRadians(state.contYaw));
        // Ease the movement inputs toward their targets.
        float k = resumed ? 1f : Math.min(1f, frameTime / MOVE_SMOOTH_TAU);
        state.smMoveFwd += (ctx.get("move_forward") - state.smMoveFwd) * k;
        state.smMoveStrafe += (ctx.get("move_strafing") - state.smMoveStrafe) * k;
        ctx.set("move_forward", state.smMoveFwd);
        ctx.set("move_strafing", state.smMoveStrafe);
        // Look: eased head pitch and body-relative head yaw (clamped to ±75°),
        // fed in degrees (head_pitch/head_yaw) and radians (rot_x, root.ry, root.rx).
        if (leaWindTp || inGui) {
            // A screen is open or LeaWind third person frees the camera:
            // suppress the look vars so CEM's head stays put.
            LeaWindCompat.suppressLookVars(ctx);
            state.prevHeadPitch = Float.NaN;
            state.prevHeadYaw = Float.NaN;
        } else {
            float pitchTarget = player.getXRot();
            // The head-minus-body yaw is wrapped first and then clamped to ±75 degrees.
            float yawRelTarget = Math.max(-75f, Math.min(75f, wrap180(player.yHeadRot - player.yBodyRot)));
            if (Float.isNaN(state.prevHeadPitch) || resumed) {
                state.prevHeadPitch = pitchTarget;
                state.prevHeadYaw = yawRelTarget;
            }
            // A 0.05 s step gives 1 (an instant snap); at 60 fps it is about 0.67.
            float headSm = Math.min(1f, 40f * frameTime);
            state.prevHeadPitch += (pitchTarget - state.prevHeadPitch) * headSm;
            // The wrapped difference makes the eased yaw take the short way round.
            state.prevHeadYaw += wrap180(yawRelTarget - state.prevHeadYaw) * headSm;
            ctx.set("head_pitch", state.prevHeadPitch);
            ctx.set("head_yaw", state.prevHeadYaw);
            float pitchRad = (float) Math.toRadians(state.prevHeadPitch);
            float yawRelRad = (float) Math.toRadians(state.prevHeadYaw);
            ctx.set("rot_x", pitchRad);
            ctx.set("root.ry", yawRelRad);        // face relative to the body
            ctx.set("root.rx", -pitchRad);        // look up/down
        }
        // Displacement reads the raw state (crouch/swim/crawl/attack/swing).
        state.displacing = player.isCrouching() || player.isSwimming()
                || player.isVisuallyCrawling()
                || player.getAttackAnim(1f) > 0f || player.swinging;
        // Runs last so the expressions see the smoothed and eased inputs written above.
        anim.eval(ctx);
    }

    /**
     * Applies this bone's CEM part: position as the offset from the rest
     * baseline on top of the bone's base position (or the captured pivot while
     * displacing), and rotation — except for the head in LeaWind third person.
     */
    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        ensureEvaluated();
        PartKeys k = KEYS.get(bone.getName());
        if (k == null) return; // unknown bone: leave it untouched
        EvalContext ctx = state.ctx;

        // Position offset from the measured rest baseline. While displacing,
        // the pivot captured at rest is kept as the base so the limb moves
        // about it; at rest the current bone position is used and recorded.
        float[] rest = restBaseline(anim);
        int pi = k.pi;
        int p3 = pi * 3;
        float ox = ctx.get(k.tx) - rest[p3];
        float oy = ctx.get(k.ty) - rest[p3 + 1];
        float oz = ctx.get(k.tz) - rest[p3 + 2];
        float baseX, baseY, baseZ;
        // The pivot comes from the last non-displacing frame. If none was captured, the live
        // position is used and is not recorded.
        if (state.displacing && state.pivotSet[pi]) {
            baseX = state.pivot[p3];
            baseY = state.pivot[p3 + 1];
            baseZ = state.pivot[p3 + 2];
        } else {
            baseX = Bones.posX(bone);
            baseY = Bones.posY(bone);
            baseZ = Bones.posZ(bone);
            if (!state.displacing) {
                state.pivot[p3] = baseX;
                state.pivot[p3 + 1] = baseY;
                state.pivot[p3 + 2] = baseZ;
                state.pivotSet[pi] = true;
            }
        }
        Bones.posX(bone, baseX + 1.0f * ox);
        // Y is applied with the opposite sign to the CEM ty offset.
        Bones.posY(bone, baseY - 1.0f * oy);
        Bones.posZ(bone, baseZ + 1.0f * oz);

        // Index 1 is the head, as registered below.
        if (pi == 1) { // head
            if (LeaWindCompat.isActiveThirdPerson()) {
                // LeaWind third person drives the head: no CEM rotation on top.
            } else {
                Bones.rotX(bone, ctx.get(k.rx));
                Bones.rotY(bone, ctx.get(k.ry));
                Bones.rotZ(bone, ctx.get(k.rz));
            }
        } else {
            Bones.rotX(bone, ctx.get(k.rx));
            Bones.rotY(bone, ctx.get(k.ry));
            Bones.rotZ(bone, ctx.get(k.rz));
        }
    }

    // ------------------------------------------------------------------
    // Bone name -> CEM part expression variables ({@code part.rx} ... {@code part.tz}).
    // ------------------------------------------------------------------

    private static final class PartKeys {
        final int pi;
        final String rx, ry, rz, tx, ty, tz;
        PartKeys(String cemPart, int pi) {
            this.pi = pi;
            this.rx = cemPart + ".rx";
            this.ry = cemPart + ".ry";
            this.rz = cemPart + ".rz";
            this.tx = cemPart + ".tx";
            this.ty = cemPart + ".ty";
            this.tz = cemPart + ".tz";
        }
    }
    /** Parts whose tx/ty/tz are averaged into the rest baseline. Order fixes
     *  the state arrays' indices. */
    private static final String[] POS_PARTS = {"body", "head", "right_arm", "left_arm", "right_leg", "left_leg"};
    private static final Map<String, PartKeys> KEYS = new HashMap<>();

    static {
        // Several bone names can map to one PartKeys; the body part is driven through the "torso"
        // bone.
        reg("body", 0, "torso");
        reg("head", 1, "head");
        reg("right_arm", 2, "right_arm", "rightarm");
        reg("left_arm", 3, "left_arm", "leftarm");
        reg("right_leg", 4, "right_leg", "rightleg");
        reg("left_leg", 5, "left_leg", "leftleg");
    }
    private static void reg(String cemPart, int pi, String... palNames) {
        PartKeys k = new PartKeys(cemPart, pi);
        for (String n : palNames) KEYS.put(n, k);
    }
    /**
     * CEM rest position per POS_PARTS index, sampled once: the stateful vars
     * are settled on a neutral idle, then the positions are averaged over a
     * full limb_swing cycle.
     */
    private static volatile float[] restBaseline; // [pi*3 + 0..2] = x, y, z

    /**
     * Computed from whichever anim first calls it, and kept until onContentReload clears it.
     */
    private static float[] restBaseline(CemAnim anim) {
        float[] r = restBaseline;
        if (r != null) return r;
        EvalContext rc = new EvalContext();
        // 40 steps of 0.05 s give two seconds of neutral idle.
        for (int i = 0; i < 40; i++) { // settle stateful vars on a neutral idle
            rc.set("limb_swing", 0f); rc.set("limb_speed", 0f); rc.set("var.ls", (float) (Math.PI / 2));
            rc.set("age", i); rc.set("frame_time", 0.05f); rc.set("frame_counter", i);
            rc.set("is_paused", 0f); rc.set("is_on_ground", 1f);
            anim.eval(rc);
        }
        final int N = 24; // samples over the complete limb_swing cycle
        r = new float[POS_PARTS.length * 3];
        for (int s = 0; s < N; s++) {
            // ls runs from 0 up to 23/24 of a full turn. limb_swing is set so that limb_swing *
            // 0.58 + π/2 equals ls. For example, s = 0 gives limb_swing ≈ -2.708, and s = 6 gives
            // 0.
            float ls = (float) (2 * Math.PI * s / N);
            rc.set("var.ls", ls);
            rc.set("limb_swing", (float) ((ls - Math.PI / 2) / 0.58));
            anim.eval(rc);
            for (int p = 0; p < POS_PARTS.length; p++) {
                r[p * 3] += rc.get(POS_PARTS[p] + ".tx");
                r[p * 3 + 1] += rc.get(POS_PARTS[p] + ".ty");
                r[p * 3 + 2] += rc.get(POS_PARTS[p] + ".tz");
            }
        }
        // The sums become the mean over the 24 samples.
        for (int k = 0; k < r.length; k++) r[k] /= N; // cycle average
        restBaseline = r;
        return r;
    }
}

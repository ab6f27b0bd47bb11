package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.Bones;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Always-active animation that blends the layer clips of a {@link ClipSet} per frame, weighted
 * by the player's movement state, and adds their deltas to each body part.
 */
public final class ClipPlayerAnimation implements IAnimation {
    private static final int NPARTS = ClipSet.PARTS.length;

    private final AbstractClientPlayer player;
    private final ClipSet clips;
    /**
     * Shared through STATES, so a new instance for the same player carries on its weights and
     * timers.
     */
    private final State state;
    /** CemContent.generation() at creation; a mismatch marks this instance as stale. */
    private final int contentGen = CemContent.generation();

    /** Per-player accumulators for the clip blend. */
    private static final class State {
        double lastSimTime = Double.NaN;
        float gndW = 1.0f, sprW;
        float wJump, wFall, wLand;
        boolean jin, fin;
        boolean prevFalling, prevRising;
        float jumpSpr;
        float tJump, tFall;
        boolean jalt;
        float jaltW;
        float tJumpA, tJumpB;
        float fvs, tLand;
        boolean lin;
        float axe;
        /** Per-part blended deltas for the current frame: [rx, ry, rz, tx, ty, tz] per part. */
        final float[] acc = new float[NPARTS * 6];
        /** Fraction of the incoming vanilla pose kept on top of the clip deltas. */
        float vanillaMix;
        /** True while the pose is displaced off the standing pose (crouch, swim, crawl, swing). */
        boolean displacing;
        /** Per-part pivot captured while not displacing, used as the base while displacing. */
        final float[] pivot = new float[NPARTS * 3];
        final boolean[] pivotSet = new boolean[NPARTS];
    }

    /** Per-player state, weakly keyed; cleared on content reload. */
    private static final Map<AbstractClientPlayer, State> STATES = new WeakHashMap<>();

    public static void onContentReload() {
        STATES.clear();
    }

    public ClipPlayerAnimation(AbstractClientPlayer player, ClipSet clips) {
        this.player = player;
        this.clips = clips;
        this.state = STATES.computeIfAbsent(player, p -> new State());
        if (!loggedInstall) {
            loggedInstall = true;
            SmoothAnim.LOGGER.info("[cem] ClipPlayerAnimation installed ({} clips, ghost-parity runtime).", clips.size());
        }
    }

    /** True once the content generation has changed since this animation was created. */
    public boolean isStale() {
        return contentGen != CemContent.generation();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void setupAnim(AnimationData data) {
        // Nothing to set up: all state is sampled in ensureEvaluated.
    }

    private static boolean loggedInstall;

    /** Runs the per-frame blend once per distinct sim time (tick count + partial tick, in seconds). */
    private void ensureEvaluated() {
        float tickDelta = CemVariableBinding.renderPartialTick();
        double simTime = (player.tickCount + tickDelta) * 0.05;
        if (simTime == state.lastSimTime) {
            return;
        }
        // The first evaluation has no previous time, so it steps one tick (0.05 s).
        float dt = Double.isNaN(state.lastSimTime) ? 0.05f : (float) (simTime - state.lastSimTime);
        state.lastSimTime = simTime;
        // A gap over 0.25 s (five ticks), such as after a pause, would snap every ramp at once, so
        // it is replaced by one tick.
        if (dt <= 0 || dt > 0.25f) { // out-of-range step: fall back to one tick
            dt = 0.05f;
        }

        // --- state sampling ---
        boolean onGround = player.onGround();
        float velY = (float) (player.getY() - player.yo);
        boolean falling = !onGround && velY < 0.0f;
        float vsLtd = Math.max(0.0f, -velY);
        boolean sprinting = player.isSprinting();
        boolean sneaking = player.isShiftKeyDown();
        float swim = player.isSwimming() ? 1.0f : 0.0f;
        float glide = player.isFallFlying() ? 1.0f : 0.0f;
        float riding = player.isPassenger() ? 1.0f : 0.0f;
        float limbSwing = player.walkAnimation.position(tickDelta);
        float limbSpeed = Math.min(1.0f, player.walkAnimation.speed(tickDelta));
        // Sim-seconds clock for the time-driven clips.
        float lifeTime = (player.tickCount + tickDelta) * 0.05f;

        float moveFwd;
        if (player instanceof LocalPlayer local) {
            moveFwd = local.input.getMoveVector().y;
        } else {
            // Remote players lack an Input: project this tick's horizontal velocity onto the body
            // basis (forward = (-sinθ, cosθ)). Signed: +1 forward, −1 backward, 0 strafe/idle.
            double vx = player.getX() - player.xo;
            double vz = player.getZ() - player.zo;
            double sp = Math.sqrt(vx * vx + vz * vz);
            if (sp > 1.0e-4) {
                double yr = Math.toRadians(player.yBodyRotO + (player.yBodyRot - player.yBodyRotO) * tickDelta);
                moveFwd = (float) Math.max(-1.0, Math.min(1.0, (vx * -Math.sin(yr) + vz * Math.cos(yr)) / sp));
            } else {
                moveFwd = 0.0f;
            }
        }

        // --- accumulator step: falling/jumping/landing/gait transitions
        boolean rising = !onGround && !falling;
        // A jump starts on the rising edge. jumpSpr records for the whole jump whether it began as
        // a sprint jump.
        if (rising && !state.prevRising) {
            state.jin = true;
            state.tJump = 0.0f;
            state.jumpSpr = sprinting ? 1.0f : 0.0f;
            // Alternating-jump selector: toggles once per jump start.
            state.jalt = !state.jalt;
            if (state.jalt) state.tJumpA = 0.0f; else state.tJumpB = 0.0f;
        } else if (state.jin) {
            // The jump ends on landing or once descent exceeds 0.35 blocks per tick.
            if (onGround || vsLtd > 0.35f) state.jin = false;
            else {
                state.tJump += dt;
                if (state.jalt) state.tJumpA += dt; else state.tJumpB += dt;
            }
        }
        state.prevRising = rising;

        // Once started, the fall phase holds until more than 0.5 s have passed and the player is
        // grounded. Until then, tFall keeps running even on the ground.
        if (state.fin) {
            if (state.tFall > 0.5f && onGround) state.fin = false;
            else state.tFall += dt;
        } else if (falling) {
            state.fin = true;
            state.tFall = 0.0f;
        }
        // Keeps the last falling speed so the landing check can still read it after touchdown.
        if (falling) state.fvs = vsLtd;
        // Smoothed fall speed, driving the fall/fall2 mix.
        state.axe += (Math.min(1.0f, falling ? vsLtd : 0.0f) - state.axe) * Math.min(1.0f, 3.0f * dt);

        if (state.lin) {
            if (state.tLand >= 0.75f) state.lin = false;
            else state.tLand += dt * 1.4f;
        } else if (onGround && state.prevFalling && state.fvs > 0.2f) {
            state.lin = true;
            state.tLand = 0.0f;
        }
        state.prevFalling = falling;

        // --- weights ---
        state.gndW = ramp(state.gndW, onGround, 5.0f, dt);
        state.sprW = ramp(state.sprW, sprinting, 5.0f, dt);
        state.wJump = ramp(state.wJump, state.jin, 5.0f, dt);
        state.wFall = ramp(state.wFall, state.fin, state.fin ? 3.33f : 6.67f, dt);
        state.wLand = ramp(state.wLand, state.lin, 6.0f, dt);
        // jaltW follows jalt, so consecutive sprint jumps cross-fade between sjump_a and sjump_b.
        state.jaltW = ramp(state.jaltW, state.jalt, 8.33f, dt);

        // --- blend every clip by its weight; strides are distance-driven, not time-driven ---
        float[] acc = state.acc;
        // Cleared on every evaluation, so acc holds only this frame's weighted sum.
        Arrays.fill(acc, 0.0f);
        float airGate = (1.0f - swim) * (1.0f - glide);
        // Stride phase in [0, 1), derived from distance walked with the same scale as var.ls.
        // Stride clips therefore stay in step with the legs at any frame rate.
        float strideFrac = frac(limbSwing * 0.58f / 6.2831855f);
        add("bob", lifeTime, 1.0f, acc);
        // Zero while sneaking, swimming, gliding, riding or airborne. Walk and run split it by
        // sprW, so their weights always sum to gaitGate.
        float gaitGate = limbSpeed * (sneaking ? 0.0f : 1.0f) * airGate * (1.0f - riding) * state.gndW;
        float sneakW = limbSpeed * (sneaking ? 1.0f : 0.0f) * (1.0f - swim) * state.gndW;
        // Applies only while crouching. Crouched and still keeps the full vanilla pose; crouched
        // at full limb speed keeps none.
        state.vanillaMix = player.isCrouching() ? Math.max(0.0f, 1.0f - sneakW) : 0.0f;
        state.displacing = player.isCrouching() || player.isSwimming() || player.isVisuallyCrawling()
                || player.getAttackAnim(1f) > 0.0f || player.swinging;
        addStride("walk", strideFrac, (1.0f - state.sprW) * gaitGate, acc);
        addStride("run", strideFrac, state.sprW * gaitGate, acc);
        addStride("sneak", strideFrac, sneakW, acc);
        // Air drift applies only to forward input and fades out during a sprint jump.
        addStride("drift", strideFrac,
                (1.0f - state.gndW) * (1.0f - state.wJump * state.jumpSpr) * limbSpeed * Math.max(0.0f, moveFwd)
                * airGate, acc);
        add("jump", state.tJump, state.wJump * (1.0f - state.jumpSpr) * airGate, acc);
        add("sjump_a", state.tJumpA, state.wJump * state.jumpSpr * state.jaltW * airGate, acc);
        add("sjump_b", state.tJumpB, state.wJump * state.jumpSpr * (1.0f - state.jaltW) * airGate, acc);
        add("fall", state.tFall, state.wFall * (0.5f + 0.5f * state.axe) * airGate, acc);
        add("fall2", state.tFall, state.wFall * state.axe * airGate, acc);
        add("land", state.tLand, state.wLand * (1.0f - swim), acc);
        add("swim", lifeTime, swim, acc);
        add("glide", lifeTime, glide, acc);
    }

    /**
     * A clip missing from the set contributes nothing.
     */
    private void add(String clip, float t, float w, float[] acc) {
        ClipSet.Clip c = clips.get(clip);
        if (c != null) c.add(t, w, acc);
    }

    private void addStride(String clip, float strideFrac, float w, float[] acc) {
        ClipSet.Clip c = clips.get(clip);
        if (c != null) c.add(strideFrac * c.length, w, acc);
    }

    /**
     * Linear step toward 1 or 0, clamped to [0, 1].
     */
    private static float ramp(float w, boolean on, float rate, float dt) {
        w += (on ? rate : -rate) * dt;
        return w < 0.0f ? 0.0f : Math.min(1.0f, w);
    }

    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Contribute this frame's blended deltas to the bone, keeping {@code vanillaMix} of the
     * incoming pose.
     */
    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        ensureEvaluated();
        // Bones outside the six known parts are left untouched.
        int part = partIndex(bone.getName());
        if (part < 0) return;
        float[] acc = state.acc; // [rx, ry, rz, tx, ty, tz] per part
        float mix = state.vanillaMix;
        // Rotation is the clip delta plus mix times the incoming rotation. With mix 0, the vanilla
        // rotation is replaced entirely.
        float vrx = Bones.rotX(bone), vry = Bones.rotY(bone), vrz = Bones.rotZ(bone);
        Bones.rotX(bone, acc[part * 6] + vrx * mix);
        Bones.rotY(bone, acc[part * 6 + 1] + vry * mix);
        Bones.rotZ(bone, acc[part * 6 + 2] + vrz * mix);

        // Position base: while displacing, lerp from the captured standing pivot toward the
        // incoming position by mix; otherwise use the incoming position and capture it.
        int p3 = part * 3;
        float baseX, baseY, baseZ;
        // If no pivot has been captured yet, the incoming position is used but not stored. A pivot
        // therefore only ever comes from a non-displaced frame.
        if (state.displacing && state.pivotSet[part]) {
            float rx = state.pivot[p3], ry = state.pivot[p3 + 1], rz = state.pivot[p3 + 2];
            baseX = rx + (Bones.posX(bone) - rx) * mix;
            baseY = ry + (Bones.posY(bone) - ry) * mix;
            baseZ = rz + (Bones.posZ(bone) - rz) * mix;
        } else {
            baseX = Bones.posX(bone);
            baseY = Bones.posY(bone);
            baseZ = Bones.posZ(bone);
            if (!state.displacing) {
                state.pivot[p3] = baseX;
                state.pivot[p3 + 1] = baseY;
                state.pivot[p3 + 2] = baseZ;
                state.pivotSet[part] = true;
            }
        }
        Bones.posX(bone, baseX + acc[part * 6 + 3]);
        Bones.posY(bone, baseY - acc[part * 6 + 4]); // clip Y is negated
        Bones.posZ(bone, baseZ + acc[part * 6 + 5]);
    }

    private static int partIndex(String palName) {
        // Underscores are dropped and the name is lowercased, so "right_arm" and "RightArm" both
        // map to 2. Indices follow the ClipSet.PARTS order of the acc layout.
        switch (palName.replace("_", "").toLowerCase(Locale.ROOT)) {
            case "torso": return 0;
            case "head": return 1;
            case "rightarm": return 2;
            case "leftarm": return 3;
            case "rightleg": return 4;
            case "leftleg": return 5;
            default: return -1;
        }
    }
}

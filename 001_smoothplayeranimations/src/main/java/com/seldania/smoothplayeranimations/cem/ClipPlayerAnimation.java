package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.ClientGui;
import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.Bones;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Drives vanilla player parts from ghostbones-style clips. The clip mixing is evaluated once per
 * render frame and memoised, so per-part {@code get3DTransform} calls only read the result.
 */
public final class ClipPlayerAnimation implements IAnimation {
    /**
     * Each part owns six consecutive acc slots: rotation x, y, z, then displacement x, y, z. The
     * part order is fixed by ClipSet.PARTS.
     */
    private static final int NPARTS = ClipSet.PARTS.length; // body, head, r_arm, l_arm, r_leg, l_leg

    private final AbstractClientPlayer player;
    private final ClipSet clips;
    private final State state;
    /**
     * Captured once at construction. isStale reports true as soon as CemContent moves to a new
     * generation, so the instance can be replaced.
     */
    private final int contentGen = CemContent.generation();
    private static boolean loggedInstall;

    public boolean isStale() {
        return contentGen != CemContent.generation();
    }
    
    /** Per-player state, survives across renderer instances. */
    private static final class State {
        // last simulated time (tickCount + partialTick, in seconds)
        double lastSimTime = Double.NaN;
        // persistent mixing weights
        float gndW = 1f, sprW, wJump, wFall, wLand;
        // jump / fall / land episode clocks
        boolean jin, fin, prevFalling, prevRising;
        float jumpSpr, tJump, tFall;
        // plant-foot selection for sprint jumps: jalt picks sjump_a, otherwise sjump_b
        boolean jalt, hadJump;
        float jaltW, tJumpA, tJumpB;
        // time the player has been continuously grounded
        float gndTime;
        // last falling speed, gates the landing clip
        float fvs;
        // land clock + eased fall-speed axis
        float tLand, axe;
        boolean lin;
        // smoothed head look in degrees (NaN until the first sample)
        float prevHeadPitch = Float.NaN, prevHeadYaw = Float.NaN;
        boolean headYawExternal;
        // Weight of the vanilla pose kept under the clips: only while crouching, fading out as the sneak clip takes over.
        float vanillaMix;
        /** Running rot + displacement per part: [rx, ry, rz, dx, dy, dz] flattened 6xNPARTS. */
        final float[] acc = new float[NPARTS * 6];
        /** Whether crouching, swimming, crawling or attacking is displacing the skeleton this frame. */
        boolean displacing;
        /** Rest (vanilla) position anchor per part, captured while not displacing. */
        final float[] pivot = new float[NPARTS * 3];
        final boolean[] pivotSet = new boolean[NPARTS];
    }

    /**
     * Keyed weakly by player, so state is dropped once the player object is collected. New
     * instances for the same player reuse the clocks and weights.
     */
    private static final Map<AbstractClientPlayer, State> STATES = new WeakHashMap<>();

    /** Drop all cached per-player clip state (e.g. on resource reload). */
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

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void setupAnim(AnimationData data) {
    }

    /** Run the full clip-mixing simulation for the current render frame (memoised). */
    private void ensureEvaluated() {
        float pt = CemVariableBinding.renderPartialTick();
        // Ticks converted to seconds at 0.05 s per tick. For example, tickCount 100 with partial
        // tick 0.5 gives 5.025 s.
        double simTime = (player.tickCount + pt) * 0.05;
        // get3DTransform calls this once per bone. Only the first call in a frame advances the
        // simulation; the rest return here.
        if (simTime == state.lastSimTime) return;
        float dt = Double.isNaN(state.lastSimTime) ? 0.05f : (float) (simTime - state.lastSimTime);
        state.lastSimTime = simTime;
        // The first frame, time going backwards, or a gap over 0.25 s (such as a pause) all
        // advance by one tick instead. This keeps the eased weights from jumping.
        if (dt <= 0f || dt > 0.25f) dt = 0.05f;

        boolean onGround = player.onGround();
        float velY = (float) (player.getY() - player.yo);
        boolean falling = !onGround && velY < 0f;
        float vsLtd = Math.max(0f, -velY);
        boolean sprinting = player.isSprinting();
        boolean sneaking = player.isShiftKeyDown();
        float swim = player.isSwimming() ? 1f : 0f;
        float glide = player.isFallFlying() ? 1f : 0f;
        float riding = player.isPassenger() ? 1f : 0f;

        float limbSwing = player.walkAnimation.position(pt); // distance-keyed walk phase
        float lifeTime = (player.tickCount + pt) * 0.05f;
        float speed = player.walkAnimation.speed(pt);
        float amt = Math.min(1f, speed);

        // Forward motion in [-1, 1]: the local player's input vector, otherwise displacement against body yaw.
        float moveFwd;
        if (player instanceof LocalPlayer lp) {
            moveFwd = lp.input.getMoveVector().y;
        } else {
            double dx = player.getX() - player.xo, dz = player.getZ() - player.zo;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Below this distance the player counts as standing still, which also avoids dividing
            // by a near-zero length.
            if (dist > 1.0E-4) {
                double yr = Math.toRadians(player.yBodyRotO + (player.yBodyRot - player.yBodyRotO) * pt);
                // This is the dot product of the unit displacement with the body forward vector
                // (-sin, cos), so the result is the cosine of the heading angle. The clamp absorbs
                // rounding past ±1.
                moveFwd = (float) Math.max(-1, Math.min(1, (dx * -Math.sin(yr) + dz * Math.cos(yr)) / dist));
            } else {
                moveFwd = 0f;
            }
        }

        // jump episode (starts on the rising edge)
        boolean rising = AirPhase.isRising(onGround, velY);
        // A jump starts only on the first frame of rising, not on every rising frame.
        if (rising && !state.prevRising) {
            state.jin = true;
            state.tJump = 0f;
            state.jumpSpr = sprinting ? 1f : 0f;
            state.jalt = AirPhase.takeoffPlantRight(state.jalt, state.hadJump, state.gndTime, limbSwing);
            state.hadJump = true;
            state.jaltW = state.jalt ? 1f : 0f;
            if (state.jalt) {
                state.tJumpA = 0f;
            } else {
                state.tJumpB = 0f;
            }
        } else if (state.jin) {
            // The jump ends on touching ground or once the player drops faster than 0.35 blocks
            // per tick.
            if (onGround || vsLtd > 0.35f) {
                state.jin = false;
            } else {
                state.tJump += dt;
                // the active plant-phase clip ages in step with the total
                if (state.jalt) state.tJumpA += dt; else state.tJumpB += dt;
            }
        }
        state.prevRising = rising;

        // time continuously on the ground, reset while airborne
        state.gndTime = onGround ? state.gndTime + dt : 0f;

        // fall episode
        if (state.fin) {
            // A fall episode lasts at least 0.5 s, even if the player lands sooner.
            if (state.tFall > 0.5f && onGround) state.fin = false;
            else state.tFall += dt;
        } else if (falling) {
            state.fin = true;
            state.tFall = 0f;
        }
        // Kept after landing, so the landing check below still sees the speed of the last falling
        // frame.
        if (falling) state.fvs = vsLtd;

        // fall-speed axis, eased toward the current falling speed
        float fv = falling ? vsLtd : 0f;
        // Exponential ease at 3 per second. At dt 0.05 it closes 15% of the gap per frame.
        state.axe += (Math.min(1f, fv) - state.axe) * Math.min(1f, 3f * dt);

        // landing clip
        if (state.lin) {
            // The land clock runs 1.4 times real time, so the clip ends about 0.54 s after
            // touchdown.
            if (state.tLand >= 0.75f) state.lin = false;
            else state.tLand += dt * 1.4f;
        } else if (onGround && state.prevFalling && state.fvs > 0.2f) {
            state.lin = true;
            state.tLand = 0f;
        }
        state.prevFalling = falling;

        // head look smoothing. The yaw is taken relative to the body and clamped; it is left at zero while
        // Leawind's Third-Person owns it. Reset while a screen is open.
        boolean inGui = ClientGui.screen(Minecraft.getInstance()) != null;
        boolean leaWindTp = LeaWindCompat.ownsYaw(player);
        state.headYawExternal = leaWindTp;
        if (inGui) {
            state.prevHeadPitch = Float.NaN;
            state.prevHeadYaw = Float.NaN;
        } else {
            float headPitch = player.getXRot();
            float headYaw = leaWindTp ? 0f
                : Math.max(-75f, Math.min(75f, CemMath.wrap180(player.yHeadRot - player.yBodyRot)));
            // The first sample seeds the smoothed values, so the head does not sweep in from zero.
            if (Float.isNaN(state.prevHeadPitch)) {
                state.prevHeadPitch = headPitch;
                state.prevHeadYaw = headYaw;
            }
            // At dt 0.025 s or more this snaps straight to the target. At 60 fps it closes about
            // two thirds of the gap.
            float s = Math.min(1f, 40f * dt);
            state.prevHeadPitch += (headPitch - state.prevHeadPitch) * s;
            if (leaWindTp) state.prevHeadYaw = 0f;
            else state.prevHeadYaw += CemMath.wrap180(headYaw - state.prevHeadYaw) * s;
        }

        // eased mix weights
        state.gndW = CemMath.ramp(state.gndW, onGround, 5f, dt);
        state.sprW = CemMath.ramp(state.sprW, sprinting, 5f, dt);
        state.wJump = CemMath.ramp(state.wJump, state.jin, 5f, dt);
        // The fall weight rises at 3.33 per second and fades twice as fast.
        state.wFall = CemMath.ramp(state.wFall, state.fin, state.fin ? 3.33f : 6.67f, dt);
        state.wLand = CemMath.ramp(state.wLand, state.lin, 6f, dt);
        state.jaltW = CemMath.ramp(state.jaltW, state.jalt, 8.33f, dt);

        float[] acc = state.acc;
        // Clips add into acc with +=, so it must be cleared before each frame's mix.
        Arrays.fill(acc, 0f);

        float airGate = (1f - swim) * (1f - glide);

        // stride phase (0..1) from the walk distance
        float strideFrac = frac(limbSwing * 0.58f / (float) (Math.PI * 2));

        add("bob", lifeTime, 1f, acc);

        // gait clips are gated to the ground; drift covers forward motion in the air
        float walkGate = amt * (sneaking ? 0f : 1f) * airGate * (1f - riding) * state.gndW;
        float sneakW = amt * (sneaking ? 1f : 0f) * (1f - swim) * state.gndW;
        // For example, crouching with sneakW 0.3 keeps 0.7 of the vanilla pose. It is always 0
        // when not crouching.
        state.vanillaMix = player.isCrouching() ? Math.max(0f, 1f - sneakW) : 0f;

        state.displacing = player.isCrouching() || player.isSwimming() || player.isVisuallyCrawling()
            || PlayerAnimManager.attackAnim(player, 1f) > 0f || PlayerAnimManager.isSwinging(player);
        addStride("walk", strideFrac, (1f - state.sprW) * walkGate, acc);
        addStride("run", strideFrac, state.sprW * walkGate, acc);
        addStride("sneak", strideFrac, sneakW, acc);
        // Only forward motion drives drift, and drift fades out while a sprint jump's weight is
        // up.
        addStride("drift", strideFrac, (1f - state.gndW) * (1f - state.wJump * state.jumpSpr) * amt * Math.max(0f, moveFwd) * airGate, acc);
        add("jump", state.tJump, state.wJump * (1f - state.jumpSpr) * airGate, acc);
        add("sjump_a", state.tJumpA, state.wJump * state.jumpSpr * state.jaltW * airGate, acc);
        add("sjump_b", state.tJumpB, state.wJump * state.jumpSpr * (1f - state.jaltW) * airGate, acc);
        add("fall", state.tFall, state.wFall * (0.5f + 0.5f * state.axe) * airGate, acc);
        add("fall2", state.tFall, state.wFall * state.axe * airGate, acc);
        add("land", state.tLand, state.wLand * (1f - swim), acc);
        add("swim", lifeTime, swim, acc);
        add("glide", lifeTime, glide, acc);

    }

    /** Accumulate a clip at absolute time {@code t} (seconds) with weight {@code w}. */
    private void add(String name, float t, float w, float[] acc) {
        ClipSet.Clip c = clips.get(name);
        if (c != null) c.add(t, w, acc);
    }

    /** Accumulate a stride-locked clip: one pass over the clip per stride, following {@code strideFrac} (0..1). */
    private void addStride(String name, float strideFrac, float w, float[] acc) {
        ClipSet.Clip c = clips.get(name);
        if (c != null) c.add(strideFrac * c.length, w, acc);
    }

    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /** Smoothed head look in radians, 0 while no sample exists (NaN). */
    private static float liveHeadRad(float deg) {
        return Float.isNaN(deg) ? 0f : (float) Math.toRadians(deg);
    }


    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        ensureEvaluated();

        int p = partIndex(bone.getName());
        // Bones outside the six parts are left untouched.
        if (p < 0) return;

        float[] acc = state.acc;
        float mix = state.vanillaMix;

        // Head: the clip's look is composed with the smoothed head look; the yaw is handed over when another
        // mod owns it.
        if (p == 1) {
            // Part 1 is the head. Its clip rotation and the smoothed look are composed, not simply
            // added.
            Bones.rotX(bone, HeadLookComposition.axis(false, Bones.rotX(bone), acc[p * 6], liveHeadRad(state.prevHeadPitch)));
            Bones.rotY(bone, HeadLookComposition.axis(state.headYawExternal, Bones.rotY(bone), acc[p * 6 + 1], liveHeadRad(state.prevHeadYaw)));
            Bones.rotZ(bone, acc[p * 6 + 2]);
        } else {
            // Other parts: clip rotation plus the current pose weighted by vanillaMix.
            Bones.rotX(bone, acc[p * 6] + Bones.rotX(bone) * mix);
            Bones.rotY(bone, acc[p * 6 + 1] + Bones.rotY(bone) * mix);
            Bones.rotZ(bone, acc[p * 6 + 2] + Bones.rotZ(bone) * mix);
        }
        // While displacing, positions blend from the captured rest anchor toward the current pose by vanillaMix.
        int p3 = p * 3;
        float px, py, pz;
        // With mix 0 the part sits exactly at the rest anchor. With mix 1 it keeps the current
        // pose.
        if (state.displacing && state.pivotSet[p]) {
            float rx = state.pivot[p3], ry = state.pivot[p3 + 1], rz = state.pivot[p3 + 2];
            px = rx + (Bones.posX(bone) - rx) * mix;
            py = ry + (Bones.posY(bone) - ry) * mix;
            pz = rz + (Bones.posZ(bone) - rz) * mix;
        } else {
            px = Bones.posX(bone);
            py = Bones.posY(bone);
            pz = Bones.posZ(bone);
            // The anchor is refreshed only while not displacing, so it holds the last undisplaced
            // position.
            if (!state.displacing) {
                state.pivot[p3] = px;
                state.pivot[p3 + 1] = py;
                state.pivot[p3 + 2] = pz;
                state.pivotSet[p] = true;
            }
        }
        Bones.posX(bone, px + acc[p * 6 + 3]);
        // The clip's y displacement is applied with the opposite sign to x and z.
        Bones.posY(bone, py - acc[p * 6 + 4]);
        Bones.posZ(bone, pz + acc[p * 6 + 5]);
    }

    /** Map bone names like {@code right_arm}/{@code rightArm}/{@code RightArm} to a {@link ClipSet#PARTS} index, or -1. */
    private static int partIndex(String palName) {
        // Underscores are stripped and the name lowercased, so "right_arm" and "RightArm" match
        // alike. Index 0 answers to "torso", while PARTS calls that channel "body".
        return switch (palName.replace("_", "").toLowerCase(Locale.ROOT)) {
            case "torso" -> 0;
            case "head" -> 1;
            case "rightarm" -> 2;
            case "leftarm" -> 3;
            case "rightleg" -> 4;
            case "leftleg" -> 5;
            default -> -1;
        };
    }

}

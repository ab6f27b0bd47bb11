/*
 * Computes the player's bone poses each render frame from a hybrid clip rig driven by live MoLang
 * variables. The engine calls get3DTransform once per bone, and each call first runs
 * ensureEvaluated. Evaluation is keyed on simulated time, so only the first bone of a frame does
 * the work. That work reads the player's movement, advances the smoothed values and clocks kept in
 * the per-player State, and writes inputs into the EvalContext before rig.evalVars runs. It then
 * collects weighted clip layers and has rig.pose fill the acc array, which get3DTransform maps
 * onto six named body parts.
 */
package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.Bones;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

import org.jetbrains.annotations.NotNull;

/**
 * Live-MoLang runtime for the hybrid CEM rig.
 *
 * <p>The bone-independent state (variables, layer weights and clocks) is evaluated once per render
 * tick, cached by simulated time, into an {@link EvalContext}. The active clip layers are then posed
 * by the {@link HybridRig} into a per-part {@code [rx,ry,rz,px,py,pz]} scratch, which
 * {@code get3DTransform} writes onto the player bones.
 */
public final class HybridPlayerAnimation implements IAnimation {

    /**
     * Sizes the acc (six floats per part) and pivot (three per part) arrays; partIndex yields the
     * indices 0–5 into them.
     */
    private static final int NPARTS = HybridRig.PARTS.length;

    private final AbstractClientPlayer player;
    private final HybridRig rig;
    private final State state;
    /**
     * Generation captured at construction and compared by isStale against the current CemContent
     * generation.
     */
    private final int contentGen = CemContent.generation();
    /**
     * Static, so the install message is logged once for all instances, not once per player.
     */
    private static boolean loggedInstall;

    /** Mutable per-player evaluation state (owned in the WeakHashMap so it is GC'd with the player). */
    private static final class State {
        final EvalContext ctx = new EvalContext();
        /**
         * NaN never equals a real simTime, so the first ensureEvaluated call always evaluates and
         * takes a default dt of 0.05 s.
         */
        double lastSimTime = Double.NaN;

        // blend weights and state-machine flags for ground/sprint/jump/fall/land
        float gndW = 1f, sprW, wJump, wFall, wLand;
        /**
         * jin, fin and lin mark the jump, fall-hold and landing phases; jalt flips on every jump
         * to pick which of the two sprint-jump clocks restarts.
         */
        boolean jin, fin, prevFalling, prevRising, jalt, lin;
        float jumpSpr, tJump, tFall, jaltW, tJumpA, tJumpB;
        float fvs, tLand;
        boolean prevCrouch;

        // sneak layers
        float tSneak = 10f, tSneakX = 10f, snkW, sxW;
        float speedSm;          // smoothed horizontal speed in [0,1]
        float stride;           // stride phase accumulator
        float dirFwd, dirRight; // body-relative locomotion direction, smoothed [-1,1]
        float leanYaw;          // body-yaw rate, smoothed (v.lean_yaw)
        float prevBodyYaw; boolean hasPrevYaw;

        // climb + ride state
        float tClimbOdo, climbW;          // climb: integrated climb-speed displacement
        float rideSway, rideGallop, boatRock; // smoothed ride modes
        float prevVehYaw; boolean hasPrevVehYaw;
        float tRide;                      // seated-timeline clock, reset when not riding

        // gliding / swimming (v.*): pitch spring toward the vertical_speed/ground_speed angle
        float flightPitch, flightPitchSm, glideStart; boolean wasGliding;
        // head-look smoothing for MoLang head_pitch/head_yaw, applied per render frame
        float prevHeadPitch = Float.NaN, prevHeadYaw = Float.NaN;

        // pose accumulators filled by rig.pose()
        final float[] acc = new float[NPARTS * 6];
        /** Captured bone pivots, reused while the player is in a displacing pose. */
        boolean displacing; final float[] pivot = new float[NPARTS * 3]; final boolean[] pivotSet = new boolean[NPARTS];
        /** active layers for this tick (reused list to avoid per-frame garbage). */
        final ArrayList<HybridRig.Layer> layerPool = new ArrayList<>(40);
        /**
         * Only the first layerCount entries of layerPool are valid this tick; later entries are
         * old Layer objects kept for reuse.
         */
        int layerCount;
    }

    /**
     * Weak keys let a State go once its player is unreachable; every instance built for the same
     * player shares one State, so smoothing carries over when an instance is recreated.
     */
    private static final Map<AbstractClientPlayer, State> STATES =
            new WeakHashMap<>();

    /** Drop cached per-player {@link State} when CEM content is (re)loaded. */
    public static void onContentReload() {
        // After clearing, the next constructor for each player starts again from a fresh State
        // with default weights and clocks.
        STATES.clear();
    }

    public HybridPlayerAnimation(AbstractClientPlayer player, HybridRig rig) {
        this.player = player;
        this.rig = rig;
        // Reuses an existing State when the player already has one, so clocks and smoothed values
        // carry on across new instances.
        this.state = STATES.computeIfAbsent(player, p -> new State());
        if (!loggedInstall) {
            loggedInstall = true;
            SmoothAnim.LOGGER.info("[cem] HybridPlayerAnimation installed ({} clips, live-MoLang ghost-parity runtime).", rig.clipCount());
        }
    }

    /** Content was reloaded since this instance was created. */
    public boolean isStale() {
        return contentGen != CemContent.generation();
    }

    /**
     * Always reports active; the layer weights decide what is visible.
     */
    @Override public boolean isActive() {
        return true;
    }

    /**
     * No per-tick setup here; evaluation happens lazily from get3DTransform instead.
     */
    @Override public void setupAnim(AnimationData data) {
    }

    /** Evaluate the bone-independent layer/var state once per render tick. Cached by simulated time. */
    private void ensureEvaluated() {
        float pt = CemVariableBinding.renderPartialTick();
        // Simulated time in seconds: for example tickCount 100 and partial tick 0.5 give (100 +
        // 0.5) * 0.05 = 5.025.
        double simTime = (player.tickCount + pt) * 0.05;
        if (simTime == state.lastSimTime) return;
        float dt = Double.isNaN(state.lastSimTime) ? 0.05f : (float) (simTime - state.lastSimTime);
        state.lastSimTime = simTime;
        // A non-positive or oversized step, such as after a pause or a tickCount reset, is
        // replaced by one tick (0.05 s) so the smoothing and clocks don't jump.
        if (dt <= 0f || dt > 0.25f) dt = 0.05f;

        // ── movement flags ──
        boolean onGround = player.onGround();
        // Per-tick vertical displacement in blocks; it is multiplied by 20 wherever blocks per
        // second are needed.
        float vsBs = (float) (player.getY() - player.yo);
        boolean falling = !onGround && vsBs < 0f;
        float vsLtd = Math.max(0f, -vsBs);
        boolean sprinting = player.isSprinting(), sneaking = player.isShiftKeyDown();
        boolean swimming = player.isSwimming(), gliding = player.isFallFlying();
        float riding = player.isPassenger() ? 1f : 0f;
        float limbSpeed = Math.min(1f, player.walkAnimation.speed(pt));
        // lifeTime in seconds (render-interpolated)
        float lt = (player.tickCount + pt) * 0.05f;
        double dx = player.getX() - player.xo, dz = player.getZ() - player.zo;
        // Per-tick displacement times 20 ticks per second, e.g. dx = 0.2 and dz = 0 give 4
        // blocks/sec.
        float hSpeed = (float) (Math.sqrt(dx * dx + dz * dz) * 20f);                // blocks/sec
        float spdBs = (float) (Math.sqrt(dx * dx + dz * dz + vsBs * vsBs) * 20f);   // 3D blocks/sec
        float yaw = player.yBodyRotO + (player.yBodyRot - player.yBodyRotO) * pt;
        // smoothed speed in [0,1] scaled by speedDiv, and body-relative locomotion direction
        state.speedSm += (Math.max(0f, Math.min(1f, hSpeed / rig.ctrl("speedDiv", 4.3f))) - state.speedSm)
                * Math.min(1f, rig.ctrl("speedRate", 13f) * dt);
        // Below 0.5 blocks/sec the motion direction is not sampled and the smoothed direction
        // decays toward zero instead.
        if (hSpeed > 0.5f) {
            float yr = (float) Math.toRadians(yaw);
            float fx = -(float) Math.sin(yr), fz = (float) Math.cos(yr); // body forward vector
            float dvx = (float) (dx * 20f) / hSpeed, dvz = (float) (dz * 20f) / hSpeed;
            // fw is the dot product of the unit motion vector with body forward, and rt is its dot
            // product with (-fz, fx); walking straight ahead gives fw = 1 and rt = 0.
            float fw = dvx * fx + dvz * fz;
            float rt = (dvx * (-fz) + dvz * fx) * rig.ctrl("dirSign", 1f);
            float k = Math.min(1f, rig.ctrl("dirRate", 8f) * dt);
            state.dirFwd += (Math.max(-1f, Math.min(1f, fw)) - state.dirFwd) * k;
            state.dirRight += (Math.max(-1f, Math.min(1f, rt)) - state.dirRight) * k;
        } else {
            float dk = Math.min(1f, rig.ctrl("dirDecay", 6f) * dt);
            state.dirFwd *= (1f - dk);
            state.dirRight *= (1f - dk);
        }
        // stride rate from the strafe-augmented speed, square-root scaled
        float strDrive = Math.max(0f, state.speedSm + Math.abs(state.dirRight) * rig.ctrl("crossSup", 0.25f)
                * Math.min(1f, state.speedSm * 3f));
        // For example speedSm 1 and dirRight 0 give strDrive 1, so the stride clock advances by
        // sqrt(1) * 1.6 = 1.6 per second.
        state.stride += dt * (float) Math.sqrt(strDrive) * rig.ctrl("strideRate", 1.6f);

        // body-yaw turn rate; zero in a GUI or in Lea Wind's third person
        boolean inGui = Minecraft.getInstance().screen != null;
        boolean leaWind3P = LeaWindCompat.isActiveThirdPerson();
        // Yaw rate in degrees/sec; wrap180 turns a 179 to -179 step into +2 rather than -358, and
        // the rate is forced to zero on the first sample, in a GUI, or while LeaWindCompat reports
        // active third person.
        float cursorYawSpeed = state.hasPrevYaw && !inGui && !leaWind3P
                ? wrap180(yaw - state.prevBodyYaw) / Math.max(dt, 0.001f) : 0f;
        state.prevBodyYaw = yaw;
        state.hasPrevYaw = true;
        // turn lean (v.lean_yaw): clamped yaw rate, forward movement only, smoothed
        float leanClamp = rig.ctrl("leanClamp", 48f);
        // The lean target is zero unless the smoothed direction is forward, so strafing or backing
        // up relaxes the lean.
        float leanTgt = state.dirFwd > 0 ? Math.max(-leanClamp, Math.min(leanClamp, cursorYawSpeed)) : 0f;
        state.leanYaw += (leanTgt - state.leanYaw) * Math.min(1f, rig.ctrl("leanRate", 5f) * dt);

        EvalContext ctx = state.ctx;
        ctx.set("life_time", lt);
        ctx.set("frame_time", dt);
        ctx.set("vertical_speed", vsBs * 20f); // blocks/sec
        ctx.set("is_on_ground", onGround ? 1f : 0f);
        ctx.set("limb_speed", limbSpeed);
        ctx.set("is_sneaking", sneaking ? 1f : 0f);
        ctx.set("is_sprinting", sprinting ? 1f : 0f);
        // head look: smoothed per render frame so the per-tick head rotation reads fluidly
        if (leaWind3P || inGui) {
            LeaWindCompat.suppressLookVars(ctx);
            state.prevHeadPitch = Float.NaN;
            state.prevHeadYaw = Float.NaN;
        } else {
            float pTrue = player.getXRot();
            // Head yaw is taken relative to the body and clamped to ±75 degrees.
            float yTrue = Math.max(-75f, Math.min(75f, wrap180(player.yHeadRot - player.yBodyRot)));
            if (Float.isNaN(state.prevHeadPitch)) { state.prevHeadPitch = pTrue; state.prevHeadYaw = yTrue; }
            // At dt 0.05 the factor is 1 and the head follows exactly; at dt 0.0167 it is about
            // 0.67, so the smoothing only shows between ticks.
            float hk = Math.min(1f, 40f * dt);
            state.prevHeadPitch += (pTrue - state.prevHeadPitch) * hk;
            // The delta is wrapped so the smoothed yaw always takes the short way around.
            state.prevHeadYaw += wrap180(yTrue - state.prevHeadYaw) * hk;
            ctx.set("head_pitch", state.prevHeadPitch);
            ctx.set("head_yaw", state.prevHeadYaw);
        }
        ctx.set("ground_speed", hSpeed);
        ctx.set("v.lean_yaw", state.leanYaw);

        // ── climb odometry clock + mount-mode state ──
        float vsBsNow = vsBs * 20f;
        // Climbing needs a climbable block, no ground contact and a vertical speed under
        // climbVsMax; the odometer integrates signed speed, so moving down runs the climb clock
        // backward.
        boolean climbing = player.onClimbable() && !onGround && Math.abs(vsBsNow) < rig.ctrl("climbVsMax", 6f);
        if (climbing) state.tClimbOdo += dt * vsBsNow * rig.ctrl("climbRate", 2.4f);
        // A ramp rate of 1 / blendClimb reaches full weight in 0.15 s by default.
        state.climbW = ramp(state.climbW, climbing, 1f / rig.ctrl("blendClimb", 0.15f), dt);
        Entity vehicle = player.getVehicle();
        boolean horse = vehicle instanceof AbstractHorse;
        boolean boat = vehicle instanceof AbstractBoat;
        boolean cart = vehicle instanceof AbstractMinecart;
        // Without a vehicle the body yaw stands in, so ride_body_yaw collapses to body_yaw.
        float vehYaw = vehicle != null ? vehicle.getYRot() : yaw;
        if (vehicle != null) {
            state.tRide += dt;
            float vehYawSpeed = state.hasPrevVehYaw ? wrap180(vehYaw - state.prevVehYaw) / Math.max(dt, 0.001f) : 0f;
            state.prevVehYaw = vehYaw;
            state.hasPrevVehYaw = true;
            // exponential smoothing factor for the ride sway/gallop
            float kA = 1f - (float) Math.exp(-rig.ctrl("aikRate", 4.35f) * dt);
            if (boat) {
                // Boat sway target below boatSpeedMax is half the speed minus |vertical speed|,
                // plus yaw rate / boatYawDiv, clamped to [0,5]; e.g. 4 blocks/sec and a 60°/s turn
                // give 2 + 2 = 4.
                float a = Math.max(0f, Math.min(5f, (hSpeed < rig.ctrl("boatSpeedMax", 12f)
                        ? hSpeed / 2f - Math.abs(vsBsNow) : 0f) + Math.abs(vehYawSpeed) / rig.ctrl("boatYawDiv", 30f)));
                state.rideSway += (a - state.rideSway) * kA;
                float qrate = 1f - (float) Math.exp(-rig.ctrl("qmovRate", 3.1f) * dt);
                // boatRock is the signed turn rate scaled by boatYawDiv and clamped to ±1.1; it
                // later splits the boat_r and boat_l weights.
                state.boatRock += (Math.max(-1.1f, Math.min(1.1f, vehYawSpeed / rig.ctrl("boatYawDiv", 30f))) - state.boatRock) * qrate;
            } else if (cart) {
                // Cart shake target is horizontal speed minus |vertical speed|, clamped to [0,1].
                float aJ = Math.max(0f, Math.min(1f, hSpeed - Math.abs(vsBsNow)));
                float kC = 1f - (float) Math.exp(-rig.ctrl("cartAikRate", 6.3f) * dt);
                state.rideSway += (aJ - state.rideSway) * kC;
            } else {
                // Any other vehicle uses the horse model: below horseWalkMax it targets walk sway,
                // at or above it gallop; e.g. 9 blocks/sec gives sway target 0 and gallop min(9 /
                // 4.5, 1) = 1.
                float walk = rig.ctrl("horseWalkMax", 7.5f);
                float aTgt = hSpeed < walk ? Math.min(hSpeed / 2f, 1f) : 0f;
                float bTgt = hSpeed >= walk ? Math.min(hSpeed / rig.ctrl("horseGallopDiv", 4.5f), 1f) : 0f;
                state.rideSway += (aTgt - state.rideSway) * kA;
                state.rideGallop += (bTgt - state.rideGallop) * kA;
            }
        } else {
            // Resetting here starts the seat and cart clocks at zero on the next mount, with a
            // zero first yaw rate.
            state.tRide = 0f;
            state.hasPrevVehYaw = false;
        }
        // ride_body_yaw = body_yaw + wrap180(vehYaw - body yaw)
        float turnAt = wrap180(yaw);
        ctx.set("body_yaw", turnAt);
        ctx.set("ride_body_yaw", vehicle != null ? turnAt + wrap180(vehYaw - yaw) : turnAt);

        // ── gliding / swimming: flight path pitch + glide start time ──
        if (gliding && !state.wasGliding) state.glideStart = lt;
        state.wasGliding = gliding;
        // Ratio of vertical to horizontal speed; near-zero horizontal speed falls back to the
        // sign, i.e. ±90 degrees or 0 after asin.
        float vsHRp = hSpeed > 0.01f ? vsBsNow / hSpeed : Math.signum(vsBsNow);
        // Clamped before asin to stay in its domain: e.g. vertical -2 and horizontal 4 give
        // asin(-0.5) = -30 degrees.
        float pathAngle = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, vsHRp))));
        float jbTgt = gliding ? pathAngle : (swimming ? -pathAngle : 0f);
        // Two chained smoothers: flightPitch follows the target, and flightPitchSm follows
        // flightPitch more slowly.
        state.flightPitch += (Math.max(-90f, Math.min(90f, jbTgt)) - state.flightPitch)
                * Math.min(1f, rig.ctrl("glidePitchRate", 4f) * dt);
        state.flightPitchSm += (state.flightPitch - state.flightPitchSm)
                * Math.min(1f, rig.ctrl("glidePitchSmRate", 2f) * dt);
        ctx.set("v.flight_pitch", state.flightPitch);
        ctx.set("v.flight_pitch_sm", state.flightPitchSm);
        ctx.set("v.glide_start", state.glideStart);

        // 1) variables
        rig.evalVars(ctx);

        // 2) ground/sprint/jump/fall/land ramps
        float gRate = 1f / rig.ctrl("blendGround", 0.2f), sRate = 1f / rig.ctrl("blendSpr", 0.2f),
                jRate = 1f / rig.ctrl("blendJump", 0.2f), fInRate = 1f / rig.ctrl("blendFallIn", 0.3f),
                fOutRate = 1f / rig.ctrl("blendFallOut", 0.15f), lRate = 1f / rig.ctrl("blendLand", 0.1667f),
                jaltRate = 1f / rig.ctrl("blendAlt", 0.12f);
        float fQuick = rig.ctrl("jumpExitVs", 0.35f), fHold = rig.ctrl("fallHold", 0.5f),
                lArm = rig.ctrl("landFvs", 0.2f), lSpd = rig.ctrl("landSpeed", 1.4f);
        // The landing clock runs for the land clip's length, or 0.75 s if there is no land clip.
        float landDur = rig.clip("land") != null ? rig.clip("land").length : 0.75f;

        // jump triggers on the first airborne, non-falling step; alternates between two sprint-jump clocks
        boolean rising = !onGround && !falling;
        // A jump starts on the first step that is airborne and not falling; the sprint state is
        // latched for the whole jump.
        if (rising && !state.prevRising) {
            state.jin = true; state.tJump = 0f; state.jumpSpr = sprinting ? 1f : 0f;
            state.jalt = !state.jalt;
            if (state.jalt) state.tJumpA = 0f; else state.tJumpB = 0f;
        } else if (state.jin) {
            // The jump ends on ground contact or when the per-tick drop exceeds jumpExitVs.
            if (onGround || vsLtd > fQuick) state.jin = false;
            else { state.tJump += dt; if (state.jalt) state.tJumpA += dt; else state.tJumpB += dt; }
        }
        state.prevRising = rising;
        // Once entered, the fall state holds until it has lasted longer than fallHold and the
        // player is grounded.
        if (state.fin) { if (state.tFall > fHold && onGround) state.fin = false; else state.tFall += dt; }
        else if (falling) { state.fin = true; state.tFall = 0f; }
        // fvs keeps the last downward speed seen while falling, so a landing is armed only on the
        // first grounded step after falling faster than landFvs.
        if (falling) state.fvs = vsLtd;
        // The landing clock advances at landSpeed, so the default 0.75 s clip plays in about 0.75
        // / 1.4 ≈ 0.54 s.
        if (state.lin) { if (state.tLand >= landDur) state.lin = false; else state.tLand += dt * lSpd; }
        else if (onGround && state.prevFalling && state.fvs > lArm) { state.lin = true; state.tLand = 0f; }
        state.prevFalling = falling;

        state.gndW = ramp(state.gndW, onGround, gRate, dt);
        state.sprW = ramp(state.sprW, sprinting, sRate, dt);
        state.wJump = ramp(state.wJump, state.jin, jRate, dt);
        // Fall uses separate rates to fade in and out.
        state.wFall = ramp(state.wFall, state.fin, state.fin ? fInRate : fOutRate, dt);
        state.wLand = ramp(state.wLand, state.lin, lRate, dt);
        state.jaltW = ramp(state.jaltW, state.jalt, jaltRate, dt);

        // gating: airGate = !swim & !glide
        float airGate = (1f - (swimming ? 1f : 0f)) * (1f - (gliding ? 1f : 0f));
        // Walk weight saturates early: speedSm of 1/3 already gives wBase = 1.
        float wBase = Math.min(1f, state.speedSm * rig.ctrl("walkBwMul", 3f));
        float sneakW = wBase * (sneaking ? 1f : 0f) * (1f - (swimming ? 1f : 0f)) * state.gndW;
        // sneak pose clocks: tSneak restarts on crouch entry, tSneakX on crouch exit
        boolean crouch = player.isCrouching();
        if (crouch && !state.prevCrouch) state.tSneak = 0f;
        if (!crouch && state.prevCrouch) state.tSneakX = 0f;
        state.prevCrouch = crouch;
        if (crouch) state.tSneak += dt; else state.tSneakX += dt;
        // A rate of 20 per second reaches full weight in 0.05 s.
        state.snkW = ramp(state.snkW, crouch, 1f / 0.05f, dt);          // instant-ish enter
        float exitDur = rig.clip("sneak_exit") != null ? rig.clip("sneak_exit").length : 48f / 50f;
        // sxW is on only after leaving a crouch and until the exit clip's length has elapsed.
        state.sxW = ramp(state.sxW, !crouch && state.tSneakX < exitDur, 1f / 0.10f, dt); // 0.10 s exit fade
        // Gait layers are zero while sneaking, swimming, gliding or riding, and fade with ground
        // weight and climb weight.
        float gaitGate = (sneaking ? 0f : 1f) * airGate * (1f - riding) * state.gndW * (1f - state.climbW);
        float soften = ctx.get("v.land_soften");
        float fallW = state.wFall * (rig.ctrl("fallBase", 0.5f) + rig.ctrl("fallSoften", 0.5f) * soften) * airGate;
        float ground = 1f - riding;
        float air = airGate * ground * (1f - state.climbW);

        // 3) gather active layers
        float wDrift = state.speedSm * (1f - state.gndW) * (1f - state.wJump * state.jumpSpr) * air;
        // Resetting the count reuses the pooled Layer objects instead of allocating new ones.
        state.layerCount = 0;
        addLayer("bob", lt, 1f);
        addLayer("sneak_pose", state.tSneak, state.snkW * ground);
        addLayer("sneak_pose2", state.tSneak, state.snkW * ground);
        addLayer("sneak_pose3", state.tSneak, state.snkW * ground);
        addLayer("sneak_exit", state.tSneakX, state.sxW * ground);
        // ride layers per vehicle type
        addLayer("ride", lt, riding * (!boat && !cart ? 1f : 0f));
        addLayer("seat", state.tRide, riding * (!boat && !cart && !horse ? 1f : 0f));
        addLayer("ride_horse", lt, riding * (horse ? 1f : 0f));
        addLayer("horse_base", lt, riding * (horse ? 1f : 0f));
        addLayer("horse_walk", lt, riding * (horse ? Math.min(1f, Math.max(0f, state.rideSway)) : 0f));
        addLayer("horse_run", lt, riding * (horse ? Math.min(1f, Math.max(0f, state.rideGallop)) : 0f));
        addLayer("boat", lt, riding * (boat ? 1f : 0f));
        addLayer("boat_r", lt, riding * (boat ? clamp01(1f - state.boatRock) * clamp01(state.rideSway) : 0f));
        addLayer("boat_l", lt, riding * (boat ? clamp01(1f + state.boatRock) * clamp01(state.rideSway) : 0f));
        addLayer("cart", state.tRide, riding * (cart ? 1f : 0f));
        addLayer("cart_shake", lt, riding * (cart ? clamp01(state.rideSway) : 0f));
        addLayer("cart_look", lt, riding * (cart ? 1f : 0f));
        float wWalk = (1f - state.sprW) * wBase * gaitGate, wRun = state.sprW * state.speedSm * gaitGate;
        // directional gates, reduced by the strafe cross-suppression
        float am = Math.abs(state.dirRight) * rig.ctrl("crossSup", 0.25f);
        float dF = Math.max(0, state.dirFwd - am), dR = Math.max(0, state.dirRight - am),
                dL = Math.max(0, -state.dirRight - am), dB = Math.max(0, -state.dirFwd - am);
        addLayer("walk", state.stride, dF * wWalk);
        addLayer("walk_r", state.stride, dR * wWalk);
        addLayer("walk_l", state.stride, dL * wWalk);
        addLayer("walk_b", state.stride, dB * wWalk);
        addLayer("run", state.stride, dF * wRun);
        addLayer("run_r", state.stride, dR * wRun);
        addLayer("run_l", state.stride, dL * wRun);
        addLayer("run_b", state.stride, dB * wRun);
        addLayer("lean", state.stride, state.speedSm * state.sprW * gaitGate);
        addLayer("sneak", state.stride, sneakW);
        addLayer("drift", state.stride, clamp01(state.dirFwd) * wDrift);
        addLayer("drift_r", state.stride, clamp01(state.dirRight) * wDrift);
        addLayer("drift_l", state.stride, clamp01(-state.dirRight) * wDrift);
        addLayer("drift_b", state.stride, clamp01(-state.dirFwd) * wDrift);
        addLayer("climb", state.tClimbOdo, state.climbW * ground);
        addLayer("jump", state.tJump, state.wJump * (1f - state.jumpSpr) * air);
        addLayer("sjump_a", state.tJumpA, state.wJump * state.jumpSpr * state.jaltW * air);
        addLayer("sjump_b", state.tJumpB, state.wJump * state.jumpSpr * (1f - state.jaltW) * air);
        addLayer("fall", state.tFall, fallW * ground * (1f - state.climbW));
        addLayer("fall2", state.tFall, state.wFall * soften * air);
        addLayer("land", state.tLand, state.wLand * (1f - (swimming ? 1f : 0f)) * ground * (1f - state.climbW));
        addLayer("swim", lt, swimming ? 1f : 0f);
        addLayer("glide", lt, gliding ? 1f : 0f);
        // glide2 fades with 3D speed: at 20 blocks/sec the divisor is max(1, 12) = 12, giving
        // weight 1/12.
        addLayer("glide2", lt, (gliding ? 1f : 0f) / Math.max(1f, spdBs * rig.ctrl("glide2Mul", 0.6f)));

        // 4) pose the active layers into acc
        rig.pose(state.layerPool, state.layerCount, ctx, state.acc);

        // displacing poses reuse the pivots captured while not displacing
        state.displacing = player.isCrouching() || player.isSwimming() || player.isVisuallyCrawling()
                || player.getAttackAnim(1f) > 0f || player.swinging;
    }

    /** Append an active layer to this tick's set. */
    private void addLayer(String name, float time, float w) {
        HybridRig.Clip c = rig.clip(name);
        // Missing clips and weights of 0.001 or less are dropped, so they cost nothing in pose.
        if (c == null || w <= 0.001f) return;
        // Reuses an existing Layer slot when the pool is large enough and grows the pool only
        // otherwise.
        if (state.layerCount < state.layerPool.size()) state.layerPool.get(state.layerCount).set(c, time, w);
        else state.layerPool.add(new HybridRig.Layer(c, time, w));
        state.layerCount++;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    /** Linear ramp toward 1 (cond) or 0 at the given rate, clipped at [0,1]. */
    private static float ramp(float w, boolean cond, float rate, float dt) {
        // For example w 0.5, rate 5 and dt 0.05 step to 0.75; the result is always clipped to
        // [0,1].
        w += (cond ? rate : -rate) * dt;
        return w < 0 ? 0 : (w > 1 ? 1 : w);
    }

    private static float wrap180(float v) {
        // Java's remainder keeps the sign, so 540 becomes 180, 370 becomes 10 and -190 becomes
        // 170.
        v = v % 360f;
        if (v > 180f) v -= 360f;
        if (v < -180f) v += 360f;
        return v;
    }

    private static int partIndex(String palName) {
        // Underscores are removed and the name lowercased, so "right_arm" and "RightArm" both give
        // 2; any other name gives -1.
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

    /** Bone hook: apply the evaluated CEM offsets and rotations of the mapped part. */
    @Override public void get3DTransform(@NotNull PlayerAnimBone bone) {
        // Only the first bone evaluated in a frame does the full work; later bones hit the simTime
        // cache.
        ensureEvaluated();
        int p = partIndex(bone.getName());
        if (p < 0) return; // unmapped bone — leave untouched

        float[] acc = state.acc;
        int p3 = p * 3;
        float baseX, baseY, baseZ;
        // While displacing, the base position is the pivot stored when not displacing, if one
        // exists; otherwise the bone's current position is used and is stored only outside
        // displacing poses.
        if (state.displacing && state.pivotSet[p]) {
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
                state.pivotSet[p] = true;
            }
        }
        Bones.posX(bone, baseX + acc[p * 6 + 3]);
        // The y offset from acc is applied with the opposite sign to x and z.
        Bones.posY(bone, baseY - acc[p * 6 + 4]);
        Bones.posZ(bone, baseZ + acc[p * 6 + 5]);

        // Head rotation is left to Lea Wind while it is active in third person.
        if (p == 1 && LeaWindCompat.isActiveThirdPerson()) return;
        // Rotations come straight from acc, with no captured base.
        Bones.rotX(bone, acc[p * 6]);
        Bones.rotY(bone, acc[p * 6 + 1]);
        Bones.rotZ(bone, acc[p * 6 + 2]);
    }
}

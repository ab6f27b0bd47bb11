/*
 * Builds a layered, per-player body pose from movement, vehicle and look state, and writes it into
 * the skeleton bones. Each player gets one State from a weak map, so smoothed values survive new
 * instances of this animation; onContentReload drops all of them. The first get3DTransform call at
 * a new simulated time runs ensureEvaluated. That method derives velocities and directions, feeds
 * smoothed values into the EvalContext, lets the rig evaluate its variables, computes a weight for
 * each clip, and has rig.pose fill six floats per part. Later bone calls at the same time only
 * read those floats back.
 */
package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.ClientGui;
import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.Bones;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.ArrayList;
import java.util.List;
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

public final class HybridPlayerAnimation implements IAnimation {

    /**
     * Per-part stride for acc (six floats) and pivot (three floats); partIndex results must stay
     * below this count.
     */
    private static final int NPARTS = HybridRig.PARTS.length;

    /**
     * Mutable smoothing and phase state for one player, shared by every HybridPlayerAnimation
     * built for that player.
     */
    private static final class State {

        final EvalContext ctx = new EvalContext();
        /**
         * NaN marks "never evaluated", so the first frame uses a default step of 0.05 s.
         */
        double lastSimTime = Double.NaN;
        float gndW = 1.0F;
        float sprW;
        float wJump;
        float wFall;
        float wLand;
        boolean jin;
        boolean fin;
        boolean prevFalling;
        boolean prevRising;
        boolean jalt;
        boolean hadJump;
        boolean lin;
        float jumpSpr;
        float tJump;
        float tFall;
        float jaltW;
        float tJumpA;
        float tJumpB;
        float fvs;
        float tLand;
        float gndTime;
        boolean prevCrouch;
        /**
         * Starting at 10 puts the sneak timers far past the start of their clips, so a new State
         * doesn't play the sneak exit unless that clip is longer than 10.
         */
        float tSneak = 10.0F;
        float tSneakX = 10.0F;
        float snkW;
        float sxW;
        float speedSm;
        float stride;
        float dirFwd;
        float dirRight;
        float leanYaw;
        float prevBodyYaw;
        boolean hasPrevYaw;
        float tClimbOdo;
        float climbW;
        float rideSway;
        float rideGallop;
        float boatRock;
        float prevVehYaw;
        float tRide;
        boolean hasPrevVehYaw;
        float flightPitch;
        float flightPitchSm;
        float glideStart;
        boolean wasGliding;
        /**
         * NaN means head smoothing must snap to its target on the next frame outside a GUI.
         */
        float prevHeadPitch = Float.NaN;
        float prevHeadYaw = Float.NaN;
        boolean headYawExternal;
        /**
         * Holds rotation X, Y, Z, then offset X, Y, Z for each part, as filled by rig.pose and
         * read by get3DTransform.
         */
        final float[] acc = new float[NPARTS * 6];
        boolean displacing;
        final float[] pivot = new float[NPARTS * 3];
        /**
         * Flags which parts have a cached base position in pivot, recorded only while displacing
         * is false.
         */
        final boolean[] pivotSet = new boolean[NPARTS];
    }

    /**
     * Entries are keyed weakly, so a player object that is no longer referenced elsewhere can drop
     * out without an explicit remove.
     */
    private static final Map<AbstractClientPlayer, State> STATES = new WeakHashMap<>();

    public static void onContentReload() {
        STATES.clear();
    }

    private final AbstractClientPlayer player;
    private final HybridRig rig;
    private final State state;
    /**
     * Captured when the instance is created; isStale reports true once content has reloaded since
     * then.
     */
    private final int contentGen = CemContent.generation();
    /**
     * Static, so the install message is logged once for all players.
     */
    private static boolean loggedInstall;

    public HybridPlayerAnimation(AbstractClientPlayer player, HybridRig rig) {
        this.player = player;
        this.rig = rig;
        this.state = STATES.computeIfAbsent(player, p -> new State());
        if (!loggedInstall) {
            loggedInstall = true;
            SmoothAnim.LOGGER.info("[cem] HybridPlayerAnimation installed ({} clips, live-MoLang ghost-parity runtime).", rig.clipCount());
        }
    }

    public boolean isStale() {
        return contentGen != CemContent.generation();
    }

    @Override
    public boolean isActive() {
        // Always active; the real work happens lazily in get3DTransform rather than in setupAnim.
        return true;
    }

    @Override
    public void setupAnim(AnimationData data) {
    }

    /**
     * Runs the full pose evaluation at most once per simulated time. Every bone's get3DTransform
     * calls this, and later calls in the same frame see the same simTime and return early.
     */
    private void ensureEvaluated() {
        float tickDelta = CemVariableBinding.renderPartialTick();
        // Seconds since the player spawned: tickCount 100 with partial tick 0.5 gives 5.025.
        double simTime = (player.tickCount + tickDelta) * 0.05;
        if (simTime == state.lastSimTime) {
            return;
        }
        float dt = Double.isNaN(state.lastSimTime) ? 0.05F : (float) (simTime - state.lastSimTime);
        state.lastSimTime = simTime;
        // A non-positive or very large step, as after a tick reset or a long stall, falls back to
        // one tick so the smoothing rates below stay bounded.
        if (dt <= 0.0F || dt > 0.25F) {
            dt = 0.05F;
        }
        boolean onGround = player.onGround();
        // Per-tick displacement; multiplying by 20 ticks gives blocks per second, as done for
        // hSpeed and vsBs.
        float velY = (float) (player.getY() - player.yo);
        boolean falling = !onGround && velY < 0.0F;
        float vsLtd = Math.max(0.0F, -velY);
        boolean sprinting = player.isSprinting();
        boolean sneaking = player.isShiftKeyDown();
        float swim = player.isSwimming() ? 1.0F : 0.0F;
        float glide = player.isFallFlying() ? 1.0F : 0.0F;
        float riding = player.isPassenger() ? 1.0F : 0.0F;
        float limbSpeed = Math.min(1.0F, player.walkAnimation.speed(tickDelta));
        float limbSwing = player.walkAnimation.position(tickDelta);
        float lifeTime = (player.tickCount + tickDelta) * 0.05F;
        double vx = player.getX() - player.xo;
        double vz = player.getZ() - player.zo;
        float hSpeed = (float) (Math.sqrt(vx * vx + vz * vz) * 20.0);
        float speed3d = (float) (Math.sqrt(vx * vx + vz * vz + velY * velY) * 20.0);
        float bodyYaw = player.yBodyRotO + (player.yBodyRot - player.yBodyRotO) * tickDelta;
        // Exponential approach to speed normalised by speedDiv: 4.3 blocks/s with the default 4.3
        // targets 1. At dt 0.05 the step covers 13*0.05 = 0.65 of the gap.
        state.speedSm += (Math.max(0.0F, Math.min(1.0F, hSpeed / rig.ctrl("speedDiv", 4.3F))) - state.speedSm)
                * Math.min(1.0F, rig.ctrl("speedRate", 13.0F) * dt);
        // Below 0.5 blocks/s the velocity direction is too noisy, so the direction terms decay
        // toward zero instead of tracking.
        if (hSpeed > 0.5F) {
            float yawR = (float) Math.toRadians(bodyYaw);
            float fx = -(float) Math.sin(yawR);
            float fz = (float) Math.cos(yawR);
            float nvx = (float) (vx * 20.0) / hSpeed;
            float nvz = (float) (vz * 20.0) / hSpeed;
            // Projects the unit velocity onto the body's forward and right axes. At yaw 0, forward
            // is (0, 1); moving along +x gives fwd 0 and right -1, times dirSign.
            float fwd = nvx * fx + nvz * fz;
            float right = (nvx * -fz + nvz * fx) * rig.ctrl("dirSign", 1.0F);
            float k = Math.min(1.0F, rig.ctrl("dirRate", 8.0F) * dt);
            state.dirFwd += (Math.max(-1.0F, Math.min(1.0F, fwd)) - state.dirFwd) * k;
            state.dirRight += (Math.max(-1.0F, Math.min(1.0F, right)) - state.dirRight) * k;
        } else {
            float dec = Math.min(1.0F, rig.ctrl("dirDecay", 6.0F) * dt);
            state.dirFwd *= 1.0F - dec;
            state.dirRight *= 1.0F - dec;
        }
        // Sideways motion adds extra stride drive, scaled by speed, so strafing cycles the legs
        // like forward motion does.
        float strideDrive = Math.max(0.0F, state.speedSm + Math.abs(state.dirRight) * rig.ctrl("crossSup", 0.25F) * Math.min(1.0F, state.speedSm * 3.0F));
        // Stride advances by the square root of the drive, so the gait phase speeds up less than
        // linearly with speed.
        state.stride += dt * (float) Math.sqrt(strideDrive) * rig.ctrl("strideRate", 1.6F);
        boolean inGui = ClientGui.screen(Minecraft.getInstance()) != null;
        boolean leaWindTp = LeaWindCompat.ownsYaw(player);
        // wrap180 keeps the step across the ±180 seam small: 179 to -179 is 2 degrees, or 40 deg/s
        // at dt 0.05. The step is zeroed in a GUI or when LeaWindCompat owns yaw.
        float yawSpd = state.hasPrevYaw && !inGui && !leaWindTp
                ? CemMath.wrap180(bodyYaw - state.prevBodyYaw) / Math.max(dt, 0.001F) : 0.0F;
        state.prevBodyYaw = bodyYaw;
        state.hasPrevYaw = true;
        float leanClamp = rig.ctrl("leanClamp", 48.0F);
        // Lean follows turn rate only while moving forward, clamped to ±leanClamp degrees.
        float leanTgt = state.dirFwd > 0.0F ? Math.max(-leanClamp, Math.min(leanClamp, yawSpd)) : 0.0F;
        state.leanYaw += (leanTgt - state.leanYaw) * Math.min(1.0F, rig.ctrl("leanRate", 5.0F) * dt);
        EvalContext ctx = state.ctx;
        // These context values must be set before rig.evalVars so that its expressions see this
        // frame's inputs.
        ctx.set("life_time", lifeTime);
        ctx.set("frame_time", dt);
        ctx.set("vertical_speed", velY * 20.0F);
        ctx.set("is_on_ground", onGround ? 1.0F : 0.0F);
        ctx.set("limb_speed", limbSpeed);
        ctx.set("is_sneaking", sneaking ? 1.0F : 0.0F);
        ctx.set("is_sprinting", sprinting ? 1.0F : 0.0F);
        state.headYawExternal = leaWindTp;
        // In a GUI the look variables are suppressed and head smoothing is reset, so looking
        // around resumes from the live target without a sweep.
        if (inGui) {
            LeaWindCompat.suppressLookVars(ctx);
            state.prevHeadPitch = Float.NaN;
            state.prevHeadYaw = Float.NaN;
        } else {
            float pitchTarget = player.getXRot();
            float yawRelTarget = leaWindTp ? 0.0F
                    : Math.max(-75.0F, Math.min(75.0F, CemMath.wrap180(player.yHeadRot - player.yBodyRot)));
            if (Float.isNaN(state.prevHeadPitch)) {
                state.prevHeadPitch = pitchTarget;
                state.prevHeadYaw = yawRelTarget;
            }
            // Rate 40*dt reaches 1 at dt 0.025 or more, so at 20 fps the head snaps; at dt 0.01 it
            // closes 40% of the gap.
            float headSmoothRate = Math.min(1.0F, 40.0F * dt);
            state.prevHeadPitch += (pitchTarget - state.prevHeadPitch) * headSmoothRate;
            if (leaWindTp) {
                state.prevHeadYaw = 0.0F;
            } else {
                state.prevHeadYaw += CemMath.wrap180(yawRelTarget - state.prevHeadYaw) * headSmoothRate;
            }
            ctx.set("head_pitch", state.prevHeadPitch);
            ctx.set("head_yaw", state.prevHeadYaw);
        }
        ctx.set("ground_speed", hSpeed);
        ctx.set("v.lean_yaw", state.leanYaw);
        float vsBs = velY * 20.0F;
        // Climbing counts only off the ground and below climbVsMax vertical speed.
        boolean climbActive = player.onClimbable() && !onGround && Math.abs(vsBs) < rig.ctrl("climbVsMax", 6.0F);
        if (climbActive) {
            // The climb clip time follows signed vertical speed, so it runs backward while
            // descending.
            state.tClimbOdo += dt * vsBs * rig.ctrl("climbRate", 2.4F);
        }
        state.climbW = CemMath.ramp(state.climbW, climbActive, 1.0F / rig.ctrl("blendClimb", 0.15F), dt);
        Entity veh = player.getVehicle();
        boolean onHorse = veh instanceof AbstractHorse;
        boolean onBoat = veh instanceof AbstractBoat;
        boolean onCart = veh instanceof AbstractMinecart;
        float vehYaw = veh != null ? veh.getYRot() : bodyYaw;
        if (veh != null) {
            state.tRide += dt;
            float vYawSpd = state.hasPrevVehYaw ? CemMath.wrap180(vehYaw - state.prevVehYaw) / Math.max(dt, 0.001F) : 0.0F;
            state.prevVehYaw = vehYaw;
            state.hasPrevVehYaw = true;
            // Frame-rate independent smoothing factor: aikRate 4.35 at dt 0.05 gives about 0.195.
            float kA = 1.0F - (float) Math.exp(-rig.ctrl("aikRate", 4.35F) * dt);
            if (onBoat) {
                // Boat sway target: at 4 blocks/s, no vertical speed and a 60 deg/s turn, this is
                // 2 + 60/30 = 4, clamped to 0..5. At or above boatSpeedMax only the turn term
                // counts.
                float tgt = Math.max(0.0F, Math.min(5.0F,
                        (hSpeed < rig.ctrl("boatSpeedMax", 12.0F) ? hSpeed / 2.0F - Math.abs(vsBs) : 0.0F)
                        + Math.abs(vYawSpd) / rig.ctrl("boatYawDiv", 30.0F)));
                state.rideSway += (tgt - state.rideSway) * kA;
                float kQ = 1.0F - (float) Math.exp(-rig.ctrl("qmovRate", 3.1F) * dt);
                // Rock is signed by turn direction and clamped to ±1.1; boat_r and boat_l take
                // complementary weights from it.
                state.boatRock += (Math.max(-1.1F, Math.min(1.1F, vYawSpd / rig.ctrl("boatYawDiv", 30.0F))) - state.boatRock) * kQ;
            } else if (onCart) {
                float kC = 1.0F - (float) Math.exp(-rig.ctrl("cartAikRate", 6.3F) * dt);
                state.rideSway += (Math.max(0.0F, Math.min(1.0F, hSpeed - Math.abs(vsBs))) - state.rideSway) * kC;
            } else {
                float walkMax = rig.ctrl("horseWalkMax", 7.5F);
                // Horse: below horseWalkMax the walk weight targets min(speed/2, 1); at or above
                // it, gallop targets min(speed/4.5, 1). At 9 blocks/s that is 1 gallop and 0 walk.
                float aTgt = hSpeed < walkMax ? Math.min(hSpeed / 2.0F, 1.0F) : 0.0F;
                float bTgt = hSpeed >= walkMax ? Math.min(hSpeed / rig.ctrl("horseGallopDiv", 4.5F), 1.0F) : 0.0F;
                state.rideSway += (aTgt - state.rideSway) * kA;
                state.rideGallop += (bTgt - state.rideGallop) * kA;
            }
        } else {
            state.tRide = 0.0F;
            // Clearing the flag makes the next mount start with zero vehicle turn speed instead of
            // a jump from a stale yaw.
            state.hasPrevVehYaw = false;
        }
        float bodyYawW = CemMath.wrap180(bodyYaw);
        ctx.set("body_yaw", bodyYawW);
        ctx.set("ride_body_yaw", veh != null ? bodyYawW + CemMath.wrap180(vehYaw - bodyYaw) : bodyYawW);
        boolean gliding = player.isFallFlying();
        // Records the time the player starts fall-flying on the rising edge only.
        if (gliding && !state.wasGliding) {
            state.glideStart = lifeTime;
        }
        state.wasGliding = gliding;
        // Path angle from vertical over horizontal speed: -5 over 10 gives asin(-0.5) = -30
        // degrees. Near zero horizontal speed it uses ±90 by the sign of vertical speed.
        float pathAsin = (float) Math.toDegrees(Math.asin(Math.max(-1.0F, Math.min(1.0F,
                hSpeed > 0.01F ? vsBs / hSpeed : Math.signum(vsBs)))));
        // Gliding uses the path angle, swimming uses its negation, and anything else returns
        // toward level.
        float jbTgt = gliding ? pathAsin : (player.isSwimming() ? -pathAsin : 0.0F);
        state.flightPitch += (Math.max(-90.0F, Math.min(90.0F, jbTgt)) - state.flightPitch)
                * Math.min(1.0F, rig.ctrl("glidePitchRate", 4.0F) * dt);
        state.flightPitchSm += (state.flightPitch - state.flightPitchSm)
                * Math.min(1.0F, rig.ctrl("glidePitchSmRate", 2.0F) * dt);
        ctx.set("v.flight_pitch", state.flightPitch);
        ctx.set("v.flight_pitch_sm", state.flightPitchSm);
        ctx.set("v.glide_start", state.glideStart);
        rig.evalVars(ctx);
        float blendGround = rig.ctrl("blendGround", 0.2F);
        float blendSpr = rig.ctrl("blendSpr", 0.2F);
        float blendJump = rig.ctrl("blendJump", 0.2F);
        float blendFallIn = rig.ctrl("blendFallIn", 0.3F);
        float blendFallOut = rig.ctrl("blendFallOut", 0.15F);
        float blendLand = rig.ctrl("blendLand", 0.1667F);
        float blendAlt = rig.ctrl("blendAlt", 0.12F);
        float jumpExitVs = rig.ctrl("jumpExitVs", 0.35F);
        float fallHold = rig.ctrl("fallHold", 0.5F);
        float landFvs = rig.ctrl("landFvs", 0.2F);
        float landSpeed = rig.ctrl("landSpeed", 1.4F);
        // Falls back to 0.75 s when the rig has no land clip; this is the time at which the land
        // phase ends.
        float landLen = rig.clip("land") != null ? rig.clip("land").length : 0.75F;
        boolean rising = AirPhase.isRising(onGround, velY);
        // On the rising edge of a jump the jump timer restarts, sprinting is captured in jumpSpr,
        // and AirPhase chooses which alternating clip timer to reset.
        if (rising && !state.prevRising) {
            state.jin = true;
            state.tJump = 0.0F;
            state.jumpSpr = sprinting ? 1.0F : 0.0F;
            state.jalt = AirPhase.takeoffPlantRight(state.jalt, state.hadJump, state.gndTime, limbSwing);
            state.hadJump = true;
            state.jaltW = state.jalt ? 1.0F : 0.0F;
            if (state.jalt) {
                state.tJumpA = 0.0F;
            } else {
                state.tJumpB = 0.0F;
            }
        } else if (state.jin) {
            // The jump phase ends on landing or once downward speed exceeds jumpExitVs blocks per
            // tick.
            if (!onGround && !(vsLtd > jumpExitVs)) {
                state.tJump += dt;
                if (state.jalt) {
                    state.tJumpA += dt;
                } else {
                    state.tJumpB += dt;
                }
            } else {
                state.jin = false;
            }
        }
        state.prevRising = rising;
        // Ground time resets on any airborne frame; it feeds takeoffPlantRight on the next
        // takeoff.
        state.gndTime = onGround ? state.gndTime + dt : 0.0F;
        if (state.fin) {
            // Once entered, the fall phase holds until at least fallHold seconds have passed and
            // the player is grounded.
            if (state.tFall > fallHold && onGround) {
                state.fin = false;
            } else {
                state.tFall += dt;
            }
        } else if (falling) {
            state.fin = true;
            state.tFall = 0.0F;
        }
        if (falling) {
            // Keeps the last downward speed seen while falling, for the landing check after
            // touchdown.
            state.fvs = vsLtd;
        }
        if (state.lin) {
            if (state.tLand >= landLen) {
                state.lin = false;
            } else {
                state.tLand += dt * landSpeed;
            }
        } else if (onGround && state.prevFalling && state.fvs > landFvs) {
            state.lin = true;
            state.tLand = 0.0F;
        }
        state.prevFalling = falling;
        state.gndW = CemMath.ramp(state.gndW, onGround, 1.0F / blendGround, dt);
        state.sprW = CemMath.ramp(state.sprW, sprinting, 1.0F / blendSpr, dt);
        state.wJump = CemMath.ramp(state.wJump, state.jin, 1.0F / blendJump, dt);
        // The fall weight uses blendFallIn while fin is set and blendFallOut while it isn't, so
        // entry and exit ramp at different rates.
        state.wFall = CemMath.ramp(state.wFall, state.fin, 1.0F / (state.fin ? blendFallIn : blendFallOut), dt);
        state.wLand = CemMath.ramp(state.wLand, state.lin, 1.0F / blendLand, dt);
        state.jaltW = CemMath.ramp(state.jaltW, state.jalt, 1.0F / blendAlt, dt);
        float airGate = (1.0F - swim) * (1.0F - glide);
        float walkBW = Math.min(1.0F, state.speedSm * rig.ctrl("walkBwMul", 3.0F));
        // Sneak gait weight is nonzero only when sneaking while moving on the ground and not
        // swimming.
        float sneakW = walkBW * (sneaking ? 1.0F : 0.0F) * (1.0F - swim) * state.gndW;
        boolean crouch = player.isCrouching();
        // The two edge checks restart the enter and exit timers before the timers advance below.
        if (crouch && !state.prevCrouch) {
            state.tSneak = 0.0F;
        }
        if (!crouch && state.prevCrouch) {
            state.tSneakX = 0.0F;
        }
        state.prevCrouch = crouch;
        if (crouch) {
            state.tSneak += dt;
        } else {
            state.tSneakX += dt;
        }
        state.snkW = CemMath.ramp(state.snkW, crouch, 20.0F, dt);
        float sneakExitLen = rig.clip("sneak_exit") != null ? rig.clip("sneak_exit").length : 0.96F;
        // The exit clip is weighted only while uncrouched and still inside its length, which
        // defaults to 0.96 s without the clip.
        state.sxW = CemMath.ramp(state.sxW, !crouch && state.tSneakX < sneakExitLen, 10.0F, dt);
        float gaitGate = (sneaking ? 0.0F : 1.0F) * airGate * (1.0F - riding) * state.gndW * (1.0F - state.climbW);
        // Read after rig.evalVars, so it reflects the rig's variable expressions for this frame.
        float landSoften = state.ctx.get("v.land_soften");
        float fallW = state.wFall * (rig.ctrl("fallBase", 0.5F) + rig.ctrl("fallSoften", 0.5F) * landSoften) * airGate;
        float ground = 1.0F - riding;
        float air = airGate * ground * (1.0F - state.climbW);
        // Sideways motion is subtracted from every direction weight: dirFwd 0.7, dirRight 0.7 and
        // crossSup 0.25 give am 0.175, dF 0.525, dR 0.525, and dL and dB both 0.
        float am = Math.abs(state.dirRight) * rig.ctrl("crossSup", 0.25F);
        float dF = Math.max(0.0F, state.dirFwd - am);
        float dR = Math.max(0.0F, state.dirRight - am);
        float dL = Math.max(0.0F, -state.dirRight - am);
        float dB = Math.max(0.0F, -state.dirFwd - am);
        float wWalk = (1.0F - state.sprW) * walkBW * gaitGate;
        float wRun = state.sprW * state.speedSm * gaitGate;
        // Airborne drift scales with speed and fades as ground weight rises. It is reduced while a
        // sprint-jump clip is weighted.
        float wDrift = state.speedSm * (1.0F - state.gndW) * (1.0F - state.wJump * state.jumpSpr) * air;
        // Layers are passed to rig.pose in the order added below; clips that are missing or have
        // negligible weight are skipped.
        List<HybridRig.Layer> layers = new ArrayList<>(24);
        addLayer(layers, "bob", lifeTime, 1.0F);
        addLayer(layers, "sneak_pose", state.tSneak, state.snkW * ground);
        addLayer(layers, "sneak_pose2", state.tSneak, state.snkW * ground);
        addLayer(layers, "sneak_pose3", state.tSneak, state.snkW * ground);
        addLayer(layers, "sneak_exit", state.tSneakX, state.sxW * ground);
        addLayer(layers, "ride", lifeTime, riding * (onBoat || onCart ? 0.0F : 1.0F));
        addLayer(layers, "seat", state.tRide, riding * (onBoat || onCart || onHorse ? 0.0F : 1.0F));
        addLayer(layers, "ride_horse", lifeTime, riding * (onHorse ? 1.0F : 0.0F));
        addLayer(layers, "horse_base", lifeTime, riding * (onHorse ? 1.0F : 0.0F));
        addLayer(layers, "horse_walk", lifeTime, riding * (onHorse ? Math.min(1.0F, Math.max(0.0F, state.rideSway)) : 0.0F));
        addLayer(layers, "horse_run", lifeTime, riding * (onHorse ? Math.min(1.0F, Math.max(0.0F, state.rideGallop)) : 0.0F));
        addLayer(layers, "boat", lifeTime, riding * (onBoat ? 1.0F : 0.0F));
        addLayer(layers, "boat_r", lifeTime, riding * (onBoat ? clamp01(1.0F - state.boatRock) * clamp01(state.rideSway) : 0.0F));
        addLayer(layers, "boat_l", lifeTime, riding * (onBoat ? clamp01(1.0F + state.boatRock) * clamp01(state.rideSway) : 0.0F));
        addLayer(layers, "cart", state.tRide, riding * (onCart ? 1.0F : 0.0F));
        addLayer(layers, "cart_shake", lifeTime, riding * (onCart ? clamp01(state.rideSway) : 0.0F));
        addLayer(layers, "cart_look", lifeTime, riding * (onCart ? 1.0F : 0.0F));
        addLayer(layers, "walk", state.stride, dF * wWalk);
        addLayer(layers, "walk_r", state.stride, dR * wWalk);
        addLayer(layers, "walk_l", state.stride, dL * wWalk);
        addLayer(layers, "walk_b", state.stride, dB * wWalk);
        addLayer(layers, "run", state.stride, dF * wRun);
        addLayer(layers, "run_r", state.stride, dR * wRun);
        addLayer(layers, "run_l", state.stride, dL * wRun);
        addLayer(layers, "run_b", state.stride, dB * wRun);
        addLayer(layers, "lean", state.stride, state.speedSm * state.sprW * gaitGate);
        addLayer(layers, "sneak", state.stride, sneakW);
        addLayer(layers, "drift", state.stride, clamp01(state.dirFwd) * wDrift);
        addLayer(layers, "drift_r", state.stride, clamp01(state.dirRight) * wDrift);
        addLayer(layers, "drift_l", state.stride, clamp01(-state.dirRight) * wDrift);
        addLayer(layers, "drift_b", state.stride, clamp01(-state.dirFwd) * wDrift);
        addLayer(layers, "climb", state.tClimbOdo, state.climbW * ground);
        addLayer(layers, "jump", state.tJump, state.wJump * (1.0F - state.jumpSpr) * air);
        addLayer(layers, "sjump_a", state.tJumpA, state.wJump * state.jumpSpr * state.jaltW * air);
        addLayer(layers, "sjump_b", state.tJumpB, state.wJump * state.jumpSpr * (1.0F - state.jaltW) * air);
        addLayer(layers, "fall", state.tFall, fallW * ground * (1.0F - state.climbW));
        addLayer(layers, "fall2", state.tFall, state.wFall * landSoften * air);
        addLayer(layers, "land", state.tLand, state.wLand * (1.0F - swim) * ground * (1.0F - state.climbW));
        addLayer(layers, "swim", lifeTime, swim);
        addLayer(layers, "glide", lifeTime, glide);
        // Glide2 weakens with 3D speed: at 20 blocks/s it gets 1/12 of the glide weight, and at or
        // below about 1.67 blocks/s it gets the full weight.
        addLayer(layers, "glide2", lifeTime, glide / Math.max(1.0F, speed3d * rig.ctrl("glide2Mul", 0.6F)));
        rig.pose(layers, ctx, state.acc);
        // While crouching, swimming, crawling or attacking, get3DTransform uses cached base
        // positions instead of the incoming ones.
        state.displacing = player.isCrouching() || player.isSwimming() || player.isVisuallyCrawling()
                || PlayerAnimManager.attackAnim(player, 1.0F) > 0.0F || PlayerAnimManager.isSwinging(player);
    }

    private void addLayer(List<HybridRig.Layer> layers, String clip, float t, float w) {
        HybridRig.Clip c = rig.clip(clip);
        // Weights at or below 0.001 are dropped to keep the layer list short.
        if (c != null && w > 0.001F) {
            layers.add(new HybridRig.Layer(c, t, w));
        }
    }

    private static float clamp01(float x) {
        return x < 0.0F ? 0.0F : Math.min(1.0F, x);
    }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        // Lazily evaluates the pose; only the first bone per simulated time pays the cost.
        ensureEvaluated();
        int p = partIndex(bone.getName());
        if (p < 0) {
            return;
        }
        float[] acc = state.acc;
        int p3 = p * 3;
        float baseX;
        float baseY;
        float baseZ;
        // While displacing, a part with a cached pivot starts from its last position seen outside
        // those states rather than the incoming, already moved one. Outside those states the
        // incoming position is cached each time.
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
        // The Y offset is subtracted, so a positive rig offset moves the bone the opposite way
        // along the bone's Y axis.
        Bones.posY(bone, baseY - acc[p * 6 + 4]);
        Bones.posZ(bone, baseZ + acc[p * 6 + 5]);
        // Only the head (index 1) can defer its yaw to the incoming value when an external owner
        // controls look yaw.
        boolean yawExternal = p == 1 && state.headYawExternal;
        float incomingYaw = Bones.rotY(bone);
        // Rotations X and Z replace whatever the bone carried; only Y may combine with the
        // incoming value.
        Bones.rotX(bone, acc[p * 6]);
        Bones.rotY(bone, HeadLookComposition.axis(yawExternal, incomingYaw, acc[p * 6 + 1], 0.0F));
        Bones.rotZ(bone, acc[p * 6 + 2]);
    }

    /**
     * Underscores are stripped and case is ignored, so "right_arm" and "RightArm" both map to 2;
     * unknown names return -1 and leave the bone untouched.
     */
    private static int partIndex(String palName) {
        switch (palName.replace("_", "").toLowerCase(Locale.ROOT)) {
            case "torso":
                return 0;
            case "head":
                return 1;
            case "rightarm":
                return 2;
            case "leftarm":
                return 3;
            case "rightleg":
                return 4;
            case "leftleg":
                return 5;
            default:
                return -1;
        }
    }
}

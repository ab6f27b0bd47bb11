package com.seldania.smoothplayeranimations.state;

import com.seldania.smoothplayeranimations.anim.BetterCombatCompat;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.anim.SittingPlusCompat;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.state.content.Anims;
import com.seldania.smoothplayeranimations.state.content.RidingAnimations;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * A per-tick snapshot of a player's movement/pose state, derived from the client-side entity
 * fields.
 *
 * <p>Tick thread only.
 */
public final class PlayerSnapshot {

    /** Number of blocks below the player scanned for a slime block at take-off. */
    private static final int SLIME_SCAN_BLOCKS = 4;
    /** A slime take-off above this rise is a real bounce, not a walk-off over a slime block. */
    private static final double SLIME_FLAT_MAX_RISE = 2.0;
    /** Ticks after {@link #passiveBounce} during which ground contact still counts as the same bounce. */
    private static final int BOUNCE_CONTACT_GRACE = 3;
    /** Blocks scanned below the player for a solid block when checking the falling-height threshold. */
    private static final int FALLING_SCAN_BLOCKS = 6;
    /** Minimum air gap below the player for the falling animation to apply (in blocks). */
    private static final int FALLING_MIN_HEIGHT = 3;
    /** Minimum horizontal speed before a remote player is considered to be moving. */
    private static final float WALK_THRESHOLD = 0.018f;
    /** Rising speed at/above which a remote player's take-off counts as a jump. */
    private static final double REMOTE_JUMP_MIN_VELOCITY = 0.37;
    /** Recent peak speed at or under this is standing still. */
    private static final float IDLE_SPEED_MAX = 0.05f;
    /** Recent peak speed under this (and above {@link #IDLE_SPEED_MAX}) is the slowed band. */
    private static final float NORMAL_WALK_SPEED = 0.17f;
    /** Speed at/above which the running cycle is chosen, given that sprint intent is held. */
    private static final float RUN_SPEED = 0.24f;
    /** Window of recent movement speeds; the peak is read so a transient dip can't flicker. */
    private static final int SPEED_WINDOW = 8;
    /** Ticks after leaving water or a climbable that still count as having recently left it. */
    private static final int CLING_EXIT_GRACE_TICKS = 4;
    /** Sprint-stop animation length fallback (ticks) if the clip can't be measured. */
    private static final int SPRINT_STOP_FALLBACK_TICKS = 16;
    /** Ticks before the skid's natural end to hand off, so the fade-out overlaps the fade-in and the
     *  body never blends down to the idle pose first. */
    private static final int SKID_HANDOFF_OVERLAP = 4;
    /** Vertical speed below this (blocks/tick) counts as a clear descent for the falling animation. */
    private static final double DESCENT_EPS = 0.05;

    // ---- Observable state ----
    /** On ground, with a short buffer for brief airborne gaps. */
    public boolean onGround;
    public boolean onSlime;
    public boolean sneaking;
    public boolean sprinting;
    public boolean swimming;
    /** In water. */
    public boolean inWaterOrBubble;
    /** In water or climbing, or left either within {@link #CLING_EXIT_GRACE_TICKS} ticks. */
    public boolean recentlyLeftClingEnv;
    /** Eyes under water. */
    public boolean submerged;
    public boolean climbing;
    public boolean sleeping;
    /** Seated via the optional SittingPlus mod ({@code SittingPlusCompat}); false unless detected. */
    public boolean sitting;
    public boolean crawling;
    public boolean slowFalling;
    /** Seated as a passenger; {@link #ridingAnims} picks the vehicle-specific clips when this is set. */
    public boolean isPassenger;
    /** Current vehicle's animation profile, or null when not a passenger. */
    public RidingAnimations.RideAnims ridingAnims;
    /** The vehicle's paddles are moving; {@link #boatTurnDir} gives the turn direction. */
    public boolean boatPaddling;
    public int boatTurnDir;
    public boolean flying;
    public boolean fallFlying;
    /** Using an item (bow draw, eating, horn, …). */
    public boolean usingItem;
    /** BetterCombat attack in progress. */
    public boolean bcAttacking;
    /** BetterCombat reports a shared stack for this player. */
    public boolean bcSharedStack;
    /** Main hand holds a BetterCombat two-handed hold pose. */
    public boolean bcTwoHandedWeapon;
    /** BetterCombat owns this player's arms (attacking or two-handed hold pose). */
    public boolean bcOwnsArms;

    /** Vertical velocity in blocks/tick (positive up). */
    public double velocityY;

    // ---- Derived movement state ----
    /** Vanilla's accumulated fall distance. */
    public float fallDistance;
    /** Has horizontal movement intent (local) or movement above the noise threshold (remote) this tick. */
    public boolean moving;
    /** Recent peak speed is in the slowed band (cobweb/honey etc.); the locomotion uses the slow-walk cycle. */
    public boolean terrainSlowed;
    /** Should the body do the slow locomotion posture: using an item or terrain-slowed. */
    public boolean slowedMovement;
    /** Current per-tick movement speed, horizontal-only (XZ). Real blocks/tick. */
    public float moveLength;
    /** Largest movement speed over the last {@link #SPEED_WINDOW} ticks. */
    public float recentMaxSpeed;
    /**
     * Ring buffer of the last 8 horizontal speeds. Speeds are never negative, so the initial zeros
     * never raise the peak.
     */
    private final float[] speedWindow = new float[SPEED_WINDOW];
    private int speedWindowIdx;

    /**
     * Ticks the sprint intent has held (caps at 8; decays by 1/tick when not sprinting+moving).
     * {@link #running} requires it past 2 ticks.
     */
    public int sprintBufferTicks;
    /**
     * Which foot leads this jump. Consecutive jumps (within a few grounded ticks) alternate;
     * otherwise it is the foot opposite {@link #leftFootLead}.
     */
    public boolean jumpFootLeft;
    /** {@link #jumpFootLeft} written at least once — false until the first take-off (which uses {@link #leftFootLead}). */
    private boolean hadJump;
    /** Ticks the player has been grounded; detects consecutive jumps. */
    private int groundTicks;
    /** Sprinting state of the last grounded tick. */
    private boolean groundSprinting;

    // ---- Triggers / motion deltas ----
    /** The current air began with a jump take-off (cleared on landing). */
    public boolean jumpedThisAir;
    /** Latched jump-height mode: false=normal, true=slow (not sprinting at take-off, or slowed). */
    public boolean slowJumpLatched;
    /** The current air is a passive slime bounce. */
    public boolean passiveBounce;
    /** The current ground contact is a slime bounce landing (grace window after a passive bounce). */
    public boolean bounceContact;
    /** The current air is a slime take-off that has not launched fast enough nor risen above
     *  {@link #SLIME_FLAT_MAX_RISE}, so it airs as an ordinary fall rather than a bounce. */
    public boolean slimeFlatGround;
    /** Use the distant-fall body posture for the current air: at least {@link #FALLING_MIN_HEIGHT}
     *  clear blocks below during the descent. */
    public boolean reachedFallingHeight;
    /** Jump key held (local), or a strong rising take-off (remote). */
    public boolean jumpKeyHeld;
    /** Ticks since the player left the ground. */
    public int airTimeTicks;
    /** Falling (latched below -{@link #DESCENT_EPS} vertical velocity; clears only when the velocity
     *  rises above {@link #DESCENT_EPS}, so apex wobble doesn't flicker). */
    public boolean descending;
    /** Ticks into the current descent (0 when not descending). */
    public int descentTicks;
    /** Fast enough and sprint intent held for more than 2 ticks — drives the running cycle. */
    public boolean running;
    /** Walking or running backward — moving opposite the facing direction; chooses backward locomotion. */
    public boolean movingBackward;
    /** The left leg leads the walk cycle (from the limb-swing phase). */
    public boolean leftFootLead;
    /** Airborne without a jump take-off and not rising — a walk-off or drop. */
    public boolean steppedOffThisAir;
    /** The sprint-stop (skid) animation is in progress. */
    public boolean sprintStopping;

    // ---- History ----
    private double lastX;
    private double lastZ;
    private double lastY;
    private boolean hasLastPos;
    /**
     * Starts true, so a player first seen in the air registers a take-off edge on the first
     * update.
     */
    private boolean lastOnGround = true;

    private int recentlyRunningTicks;
    private int sprintStopTicks;

    /** Enough clear height below was found during the current air; see {@link #reachedFallingHeight}. */
    private boolean fallingHeightLatched;
    /** The clearance scan already ran for the current air (one scan per air). */
    private boolean fallingHeightChecked;
    /** A slime block was found below at take-off — anchors the bounce latches. */
    private boolean slimeGroundLatched;
    /** The current slime flight is a bounce (fast launch or rose above {@link #SLIME_FLAT_MAX_RISE}). */
    private boolean slimeBounceLatched;
    /** Ticks since the last passive bounce, driving the {@link #bounceContact} grace window. */
    private int sincePassiveBounce = 999;
    /** Peak-rise tracker for the current flight, driving the slime bounce latch; see
     *  {@link #slimeFlatGround}. */
    private final AirborneHeight airborneHeight = new AirborneHeight();
    private int airborneTicks;
    private int leftClingTicks;

    public void update(AbstractClientPlayer p) {
        Vec3 pos = entityPos(p);
        boolean local = p instanceof LocalPlayer;

        // Local-player velocity is available directly; remote players use their displacement
        // since the last tick instead.
        double effVelY = local ? p.getDeltaMovement().y
                : hasLastPos ? (pos.y - lastY) : 0.0;

        // Horizontal displacement since the last tick.
        float dx = (float) (hasLastPos ? pos.x - lastX : 0.0);
        float dz = (float) (hasLastPos ? pos.z - lastZ : 0.0);

        // The order matters. The movement step reads onGround and velocityY, set by the first two
        // steps. Orientation reads moving and moveLength. The jump step reads running,
        // leftFootLead and slowedMovement. The slime and falling step reads jumpKeyHeld and the
        // descent state. commitHistory must run last, because earlier steps read lastY and
        // lastOnGround.
        updateGroundContact(p, effVelY);
        updateStateFlags(p, effVelY);
        updateBoatPaddles(p);
        updateMovementAndSpeed(p, local, dx, dz);
        updateOrientation(p, dx, dz);
        updateJumpAndDescent();
        updateSlimeAndFalling(p, pos, effVelY);
        classifyAirborne();
        commitHistory(pos);
    }

    /** On-ground with a buffer so a single airborne tick doesn't pop the landing/idle pose.
     *  Clearly-vertical airborne skips the buffer so take-off and landing stay immediate. */
    private void updateGroundContact(AbstractClientPlayer p, double effVelY) {
        boolean rawOnGround = p.onGround();
        if (rawOnGround) {
            airborneTicks = 0;
        } else {
            airborneTicks++;
        }
        // For example, a take-off at 0.42 blocks/tick is clearly vertical and leaves the ground at
        // once. A 0.05 wobble gets the one-tick buffer.
        boolean clearlyVertical = Math.abs(effVelY) > 0.12;
        // airborneTicks < 2 covers only the first airborne tick.
        onGround = rawOnGround || (airborneTicks < 2 && !clearlyVertical);
        onSlime = onGround && isSupportingSlime(p);
        airTimeTicks = airborneTicks;   // no buffer → off-ground timing starts the tick the body leaves
    }

    private void updateStateFlags(AbstractClientPlayer p, double effVelY) {
        sneaking       = p.isCrouching();
        sprinting      = p.isSprinting();
        swimming       = p.isSwimming();
        inWaterOrBubble = p.isInWater();
        submerged      = p.isUnderWater();
        climbing       = p.onClimbable();
        boolean inClingEnv = inWaterOrBubble || climbing;
        if (inClingEnv) leftClingTicks = 0; else leftClingTicks++;
        // Stays true for 4 ticks after leaving water or a climbable, then false.
        recentlyLeftClingEnv = leftClingTicks <= CLING_EXIT_GRACE_TICKS;
        crawling       = p.isVisuallyCrawling();
        sleeping       = p.isSleeping();
        sitting        = SittingPlusCompat.isSitting(p);
        slowFalling    = p.hasEffect(MobEffects.SLOW_FALLING);
        isPassenger    = p.isPassenger();      // seated on a vehicle
        ridingAnims    = isPassenger           // vehicle-specific clip set; null if not riding
                ? RidingAnimations.forVehicle(p.getVehicle(), p) : null;
        flying         = p.getAbilities().flying;
        fallFlying     = p.isFallFlying();      // elytra glide
        usingItem      = p.isUsingItem();       // bow draw / eating / horn / any held-use posture
        bcAttacking    = BetterCombatCompat.isBcAttacking(p);
        bcSharedStack  = BetterCombatCompat.isSharedStack(p);
        bcTwoHandedWeapon = BetterCombatCompat.mainHandHasTwoHandedHoldPose(p);
        bcOwnsArms     = bcAttacking || bcTwoHandedWeapon;
        velocityY      = effVelY;
        fallDistance   = (float) p.fallDistance; // vanilla's own accumulated fall
    }

    /** Boat paddling state and turn direction for the current vehicle. */
    private void updateBoatPaddles(AbstractClientPlayer p) {
        RidingAnimations.PaddleStroke stroke = RidingAnimations.paddles(p.getVehicle());
        boatPaddling = stroke.any();
        boatTurnDir = stroke.turnDir();
    }

    private void updateMovementAndSpeed(AbstractClientPlayer p, boolean local, float dx, float dz) {
        moveLength = (float) Math.sqrt(dx * dx + dz * dz);
        speedWindow[speedWindowIdx] = moveLength;
        // Wraps the index over 0..7.
        speedWindowIdx = (speedWindowIdx + 1) % SPEED_WINDOW;
        float mx = 0f;
        for (float v : speedWindow) if (v > mx) mx = v;
        recentMaxSpeed = mx;
        if (local) {
            // Keyboard movement intent from the client input.
            LocalPlayer lp = (LocalPlayer) p;
            // Any input beyond a tiny dead zone counts as moving.
            Vec2 mv = lp.input.getMoveVector();
            float fwd = mv.y, side = mv.x;
            // The threshold applies to the squared length, so the input vector must be longer than
            // 0.01.
            moving = fwd * fwd + side * side > 1.0E-4f;
            // Local input can distinguish a real keyboard jump from rising motion caused by slimes,
            // flowing water, or platforms; remote players have no input.
            jumpKeyHeld = lp.input.keyPresses.jump();
        } else {
            // Remote player: recent movement speed is the intent source.
            moving = moveLength > WALK_THRESHOLD;
            // Remote players expose no input. Treat a strong rising take-off as a real jump.
            jumpKeyHeld = !onGround && lastOnGround && velocityY >= REMOTE_JUMP_MIN_VELOCITY;
        }

        // Slowed band: the recent peak speed sits between standing still and normal walking
        // (cobweb/honey etc.). Reading the window peak keeps brief dips from flickering the state.
        boolean inSlowBand = recentMaxSpeed > IDLE_SPEED_MAX && recentMaxSpeed < NORMAL_WALK_SPEED;
        // A local player drifting slowly with no input counts as standing. Remote players have no
        // input, so the band alone decides.
        terrainSlowed = inSlowBand && (!local || moving);   // trickle + still = standing, not "walking slowly"

        // Sprint intent only ramps while sprint+moving; running needs more than 2 ticks of it.
        if (sprinting && moving) sprintBufferTicks = Math.min(sprintBufferTicks + 1, 8);
        else                     sprintBufferTicks = Math.max(sprintBufferTicks - 1, 0);
        boolean fastEnough = recentMaxSpeed >= RUN_SPEED;
        running = fastEnough && sprintBufferTicks > 2;

        // Slow-walk posture: any item use OR terrain slowdown.
        slowedMovement = usingItem || terrainSlowed;
    }

    private void updateJumpAndDescent() {
        // Sprint-stop: remember running while moving for 6 ticks, fire only when stopping on the
        // ground. Running outlasts the stop by a few ticks, which must not re-arm the skid.
        if (running && moving) recentlyRunningTicks = 6;
        else if (recentlyRunningTicks > 0) recentlyRunningTicks--;
        // Never start or hold a skid while it is disabled.
        boolean skidEnabled = SmoothAnimConfig.get().animations.sprintStop;
        if (!skidEnabled) {
            recentlyRunningTicks = 0;
            sprintStopTicks = 0;
        } else if (recentlyRunningTicks > 0) {
            if (moving || !onGround) {
                // Still moving or airborne: no skid.
                sprintStopTicks = 0;
            } else {
                // Grounded and stopped right after running: start a skid, handing off a few ticks
                // before the clip ends so the next clip's fade-in overlaps it.
                int skidLen = PlayerAnimManager.animationEndTick(
                        Anims.SPRINT_STOP, SPRINT_STOP_FALLBACK_TICKS);
                // The floor of 1 keeps a skid from clips shorter than the overlap. With the
                // 16-tick fallback the skid lasts 12 ticks.
                sprintStopTicks = Math.max(1, skidLen - SKID_HANDOFF_OVERLAP);
                // Without this, every grounded tick inside the 6-tick memory would restart the
                // skid.
                recentlyRunningTicks = 0;       // one skid per stop
            }
        } else if (moving || !onGround) {
            sprintStopTicks = 0;                // moving again or off the ground → skid ends
        } else if (sprintStopTicks > 0) {
            sprintStopTicks--;                  // count down the skid while standing
        }
        sprintStopping = sprintStopTicks > 0;

        // While grounded, remember the sprint state so the take-off can read it.
        if (onGround) groundSprinting = sprinting;
        // Needs rising velocity, so a walk-off never sets jumpedThisAir.
        boolean justJumped = !onGround && lastOnGround && velocityY > 0.0;
        if (justJumped) {
            jumpedThisAir = true;
            // Jump-height mode: slow = not sprinting on the ground, or slowed. Latched once per flight.
            slowJumpLatched = !groundSprinting || slowedMovement;
            // Consecutive jumps alternate the leading foot; a fresh jump starts from the foot
            // opposite the current walk-cycle lead.
            if (hadJump && groundTicks <= 4) {
                jumpFootLeft = !jumpFootLeft;
            } else {
                jumpFootLeft = !leftFootLead;
            }
            hadJump = true;
        }
        // The jump latches reset at every landing.
        if (onGround) { slowJumpLatched = false; jumpedThisAir = false; groundTicks++; }
        else          groundTicks = 0;

        // Direction latched from the last clear vertical velocity; drives the falling animation.
        if (onGround) { descending = false; descentTicks = 0; }
        else {
            // Hysteresis: a velocity between -0.05 and 0.05 keeps the previous direction.
            if (velocityY < -DESCENT_EPS) descending = true;
            else if (velocityY > DESCENT_EPS) descending = false;
            descentTicks = descending ? descentTicks + 1 : 0;
        }
    }

    private void updateSlimeAndFalling(AbstractClientPlayer p, Vec3 pos, double effVelY) {
        // Slime bounce detection: a take-off over a slime block latches slime air; a fast launch or
        // a rise above the threshold during the flight latches it as a bounce.
        boolean justLeftGround = !onGround && lastOnGround;
        if (justLeftGround) {
            airborneHeight.liftoff(pos.y);      // takeoff span start (drives peak-rise)
            boolean bounceEnabled = SmoothAnimConfig.get().animations.bounce;
            // Passive bounces only: a take-off with the jump key held is an ordinary jump.
            if (bounceEnabled && !jumpKeyHeld) {
                boolean slimeBelow = scanSlimeBelow(p, pos);
                slimeGroundLatched = slimeBelow;
                // A launch faster than ≈0.566 blocks/tick is a bounce at once.
                double launchForFlatMax = Math.sqrt(0.32);   // ≈0.566 blocks/tick
                // For remote players this is per-tick displacement rather than velocity.
                slimeBounceLatched = slimeBelow && effVelY > launchForFlatMax;
            } else {
                slimeGroundLatched = false;
                slimeBounceLatched = false;
            }
        }
        // Landing, flying, water or climbing ends any slime air.
        if (onGround || flying || inWaterOrBubble || climbing) {
            slimeGroundLatched = false;
            slimeBounceLatched = false;
        }
        if (onGround) {
            airborneHeight.land();
            fallingHeightLatched = false;
            fallingHeightChecked = false;
        } else {
            airborneHeight.update(pos.y);
            // Wait for the length of the first fall clip (20-tick fallback) before checking the height.
            int fallClipEnd = PlayerAnimManager.animationEndTick(Anims.FALL_FIRST, 20);
            // One scan per air: count the clear blocks below once the descent has lasted that long.
            if (!fallingHeightChecked && descending && descentTicks >= fallClipEnd) {
                int clear = 0;
                try {
                    // Counts contiguous clear blocks from 1 below, stopping at the first block
                    // whose state reports isRedstoneConductor. A block found at depth 4 gives 3
                    // clear blocks, which is enough.
                    for (int d = 1; d <= FALLING_SCAN_BLOCKS; d++) {
                        BlockPos bp = BlockPos.containing(pos.x, pos.y - d, pos.z);
                        if (entityWorld(p).getBlockState(bp).isRedstoneConductor(entityWorld(p), bp)) break;
                        clear = d;
                    }
                } catch (Throwable ignored) {
                    // Any failure counts as the full 6 blocks, so the falling posture is allowed.
                    clear = FALLING_SCAN_BLOCKS;                 // fail open: assume enough height
                }
                fallingHeightLatched = clear >= FALLING_MIN_HEIGHT;
                fallingHeightChecked = true;
            }
        }
        // Catch a bounce that rises above the threshold later in the flight.
        if (slimeGroundLatched && !slimeBounceLatched) {
            // Catches a slow launch that still rises more than 2 blocks above the take-off height.
            if (airborneHeight.peakRise() > SLIME_FLAT_MAX_RISE) slimeBounceLatched = true;
        }
    }

    /** Classifies the current air as flat slime air, passive bounce or walk-off. */
    private void classifyAirborne() {
        boolean onSlimeAir = !onGround && slimeGroundLatched;
        // Flat slime air: not (yet) a bounce, so it airs as the normal fall.
        slimeFlatGround = onSlimeAir && !slimeBounceLatched;
        // Passive bounce plus a short grace so the bounce's ground-contact frame stays committed.
        passiveBounce = onSlimeAir && slimeBounceLatched;
        boolean recentlyBouncing = sincePassiveBounce <= BOUNCE_CONTACT_GRACE;
        // This reads the counter before it is updated below. On landing it is still 0 from the
        // last airborne tick, so contact holds for the landing tick plus 3 more.
        bounceContact = onGround && onSlime && recentlyBouncing;
        sincePassiveBounce = passiveBounce ? 0 : sincePassiveBounce + 1;
        reachedFallingHeight = fallingHeightLatched;    // latched once per air by the scan above
        // Walk-off / drop: airborne with no jump take-off and not rising.
        steppedOffThisAir = !onGround && !jumpedThisAir && velocityY <= 0;
    }

    private void updateOrientation(AbstractClientPlayer p, float dx, float dz) {
        // Component of travel along the facing direction.
        float yawRad = (float) Math.toRadians(p.getYRot());
        // Facing unit vector from yaw. Yaw 0 gives (0, 1), facing +Z.
        float fx = -(float) Math.sin(yawRad), fz = (float) Math.cos(yawRad);
        float dot = dx * fx + dz * fz;
        // Backward when the motion opposes the facing direction by more than 0.3 of its length.
        movingBackward = moving && dot < -0.3 * moveLength;
        // Lead foot from the walk-cycle phase of the limb swing.
        float limbPos = p.walkAnimation.position();
        // The lead flips every π / 0.6662 ≈ 4.7 units of limb position.
        leftFootLead = Math.sin(limbPos * 0.6662f) >= 0.0;
    }

    private void commitHistory(Vec3 pos) {
        lastX = pos.x;
        lastZ = pos.z;
        lastY = pos.y;
        hasLastPos = true;
        // Stores the buffered ground state, so take-off edges follow the one-tick buffer.
        lastOnGround = onGround;
    }

    private static boolean isSupportingSlime(AbstractClientPlayer p) {
        try {
            // Checks only the block the player stands on. Any exception counts as no slime.
            return entityWorld(p).getBlockState(p.getOnPos()).is(Blocks.SLIME_BLOCK);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean scanSlimeBelow(AbstractClientPlayer p, Vec3 pos) {
        try {
            for (int d = 0; d <= SLIME_SCAN_BLOCKS; d++) {
                // Starts 0.2 below the feet, so d = 0 hits the block underfoot. Five blocks are
                // checked (d = 0..4).
                BlockPos bp = BlockPos.containing(pos.x, pos.y - 0.2 - d, pos.z);
                if (entityWorld(p).getBlockState(bp).is(Blocks.SLIME_BLOCK)) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private static Vec3 entityPos(AbstractClientPlayer p)   { return p.position(); }
    private static Level entityWorld(AbstractClientPlayer p)      { return p.level(); }
}

package com.seldania.smoothplayeranimations.state;

import com.seldania.smoothplayeranimations.anim.BetterCombatCompat;
import com.seldania.smoothplayeranimations.anim.MixinAnimCompat;
import com.seldania.smoothplayeranimations.anim.PlayContext;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.cem.CemContent;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.motion.PlayerMomentum;
import com.seldania.smoothplayeranimations.state.movement.BasicMovement;
import com.seldania.smoothplayeranimations.state.movement.BasicMovementRegistry;
import com.seldania.smoothplayeranimations.state.rules.Environment;
import com.seldania.smoothplayeranimations.state.rules.LocomotionRules;
import com.seldania.smoothplayeranimations.state.rules.LocomotionState;
import com.seldania.smoothplayeranimations.state.rules.StateSelector;

import java.util.Objects;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

public final class PlayerStateMachine {

    private final ActionController action = new ActionController();
    private final PlayerSnapshot snapshot = new PlayerSnapshot();
    private final StateSelector locomotion = LocomotionRules.build();

    /**
     * Starts null, so the first tick with a non-null desired state always replays the base.
     */
    private LocomotionState lastState;
    private Identifier lastResolvedClip; // base clip played last tick, to restart on clip change
    private LocomotionState pendingState; // candidate transition within a group (oscillation debounce)
    private int pendingTicks;
    /**
     * A candidate is held back on its first two ticks and taken on the third consecutive one.
     */
    private static final int GROUP_DEBOUNCE_TICKS = 3;
    // Short crossfade when a Better Combat attack starts or stops.
    private static final int BC_ATTACK_FADE = 6;
    private boolean lastArmsDisabled;
    private boolean lastBcAttacking;
    private boolean lastBcTwoHanded;
    private boolean lastRidingAnimated; // whether a riding animation was playing last tick
    /**
     * Starts true; the other last-seen flags start false and lastCemGen starts at 0.
     */
    private boolean lastStateEnabled = true;
    private boolean lastCemEnabled; // last-seen CEM procedural toggle, to replay the base anim on change
    private int lastCemGen; // last-seen CemContent generation, to re-resolve when it changes
    private boolean lastSprintStopping; // last-seen sprintStopping, to detect its rising edge for skid momentum
    // One-shot rearward nudge for the sprint-stop skid (see maybeApplySkidMomentum).
    private static final double SKID_IMPULSE = 0.3;

    private final IdleBehaviorController idle = new IdleBehaviorController();

    public void tick(final AbstractClientPlayer player) {
        final int fade = SmoothAnimConfig.get().general.smoothness;
        PlayerAnimManager.refreshPrioritiesIfChanged(player);
        // Must run first: the environment, the skid edge and every later decision read this tick's
        // snapshot.
        this.snapshot.update(player);
        final Environment env = Environment.classify(snapshot);

        // Sprint-stop skid: a one-shot rearward impulse on the first tick of a sprint stop.
        this.maybeApplySkidMomentum(player);

        // Lean sway; see PlayerAnimManager.tickLean.
        PlayerAnimManager.tickLean(player);

        // Whether a riding animation plays this tick (riding, ride clips available and enabled).
        final boolean ridingAnimated = env == Environment.RIDING
                && snapshot.ridingAnims != null
                && SmoothAnimConfig.get().animations.horseRiding;

        // Shared upper-body arbiter: decides who owns head/arms/body this tick. Its result decides whether
        // the locomotion replay is full-body or masked to yield the arms.
        UpperBodyMode upperMode = tickUpperBody(player, env);
        boolean disableArms = upperMode == UpperBodyMode.YIELD;

        // Locomotion
        final LocomotionState rawDesired = this.locomotion.select(env, snapshot);
        // State availability is resolved on the raw state, before debounce may hold on to the previous one.
        final boolean trueStateDisabled = !isStateEnabled(rawDesired);
        final LocomotionState desired = this.debounce(rawDesired);

        // Riding without an animation, sleeping/sitting, or a disabled state yields the body to vanilla.
        final boolean yieldToVanilla = (env == Environment.RIDING && !ridingAnimated) || snapshot.sleeping || snapshot.sitting
                || trueStateDisabled;

        // Sprint stop takes the whole body: release any upper-body action and free the arms.
        if (desired == LocomotionState.SPRINT_STOP && !trueStateDisabled) {
            // Only when the state is enabled; a disabled sprint stop leaves the arbiter's result
            // in place.
            this.action.forceRelease(player);
            upperMode = UpperBodyMode.FREE;
            disableArms = false;
        }

        // A fidget that plays this tick skips the locomotion replay entirely.
        if (this.handleFidgetPhase(player, env, desired, upperMode, yieldToVanilla, disableArms, fade)) return;

        this.replayIfChanged(player, env, desired, ridingAnimated, yieldToVanilla, disableArms, fade);
    }

    /** Applies the skid impulse once, on the tick sprint stopping begins, if sprint stop is enabled. */
    private void maybeApplySkidMomentum(final AbstractClientPlayer player) {
        final boolean stopping = this.snapshot.sprintStopping;
        final boolean justStarted = stopping && !this.lastSprintStopping;
        // Updated even when sprint stop is disabled, so enabling it mid-stop does not fire the
        // impulse late.
        this.lastSprintStopping = stopping;
        if (justStarted && SmoothAnimConfig.get().animations.sprintStop) {
            PlayerMomentum.addRunwardImpulse(player, SKID_IMPULSE);
        }
    }

    /** Who owns the upper body this tick, resolved by {@link ActionController}. Skipped (returns
     *  {@link UpperBodyMode#FREE} after force-releasing) when the environment doesn't borrow the ground
     *  upper body, or while sleeping/sitting. */
    private UpperBodyMode tickUpperBody(final AbstractClientPlayer player, final Environment env) {
        if (env.borrowsGroundUpper() && !this.snapshot.sleeping && !this.snapshot.sitting) {
            // Counts as static only on the ground, standing still and not sneaking.
            final boolean staticPose = !this.snapshot.moving && env == Environment.GROUND && !this.snapshot.sneaking;
            return this.action.tick(player, staticPose);
        }
        this.action.forceRelease(player);
        return UpperBodyMode.FREE;
    }

    /** Oscillation debounce within an animation group: a speed-up is taken immediately; any other
     *  change to a state of the same group must persist for {@link #GROUP_DEBOUNCE_TICKS} ticks so rapid
     *  input doesn't strobe between two similar clips. */
    private LocomotionState debounce(final LocomotionState rawDesired) {
        // States outside the last state's group, or equal to it, pass straight through and drop
        // any pending candidate.
        if (rawDesired != this.lastState && rawDesired.debouncesWith(this.lastState)) {
            if (rawDesired.isSpeedUpFrom(this.lastState)) {
                this.pendingState = null;
                this.pendingTicks = 0;
                return rawDesired;
            }
            // Only consecutive ticks count; a different candidate restarts the count at 1.
            if (rawDesired == this.pendingState) {
                this.pendingTicks++;
            } else {
                this.pendingState = rawDesired;
                this.pendingTicks = 1;
            }
            // With GROUP_DEBOUNCE_TICKS = 3, ticks 1 and 2 return the previous state and tick 3
            // returns the new one.
            return this.pendingTicks < GROUP_DEBOUNCE_TICKS ? this.lastState : rawDesired;
        }
        this.pendingState = null;
        this.pendingTicks = 0;
        return rawDesired;
    }

    /** Plays a held-item-idle / unique-idle clip over the locomotion replay. True ⇒ tick handled. */
    private boolean handleFidgetPhase(final AbstractClientPlayer player, final Environment env, final LocomotionState desired,
                                      final UpperBodyMode upperMode, final boolean yieldToVanilla,
                                      final boolean disableArms, final int fade) {
        final boolean anyFidgetFeature = SmoothAnimConfig.get().animations.idleSpecial
                || SmoothAnimConfig.get().animations.heldItemIdle;
        // Fidgets need flat ground, no flying, the plain ground state and a player standing still.
        final boolean canFidget = anyFidgetFeature
                && env == Environment.GROUND && !this.snapshot.flying
                && desired == LocomotionState.GROUND_MOVE && !this.snapshot.moving
                // Only with a free upper body and while not yielding to vanilla.
                && upperMode == UpperBodyMode.FREE
                && !yieldToVanilla;
        if (this.idle.tick(player, canFidget, fade)) {
            // Records state, arms and enablement without replaying the base. When the fidget ends,
            // the base replays only if a tracked value differs. The clip, Better Combat and CEM
            // values keep their older stored values.
            this.lastState = desired;
            this.lastArmsDisabled = disableArms;
            this.lastStateEnabled = !yieldToVanilla;
            return true;
        }
        return false;
    }

    /** Replays the locomotion base only when something actually changed (state, base clip,
     *  upper-body mode, Better Combat state, runtime state enablement, ride detection or CEM state). */
    private void replayIfChanged(final AbstractClientPlayer player, final Environment env, final LocomotionState desired,
                                 final boolean ridingAnimated, final boolean yieldToVanilla,
                                 final boolean disableArms, final int fade) {
        final boolean bcAttacking = this.snapshot.bcAttacking;
        final boolean bcSharedStack = this.snapshot.bcSharedStack;
        final boolean bcTwoHanded = this.snapshot.bcTwoHandedWeapon;

        final Identifier resolvedClip = resolveAnimId(desired, env, this.snapshot);
        final boolean clipChanged = !Objects.equals(resolvedClip, this.lastResolvedClip);
        // CEM content can change without any state change, so the procedural toggle and the
        // CemContent generation are replay triggers of their own.
        final boolean cemEnabled = SmoothAnimConfig.get().procedural.cemAnimation;
        final int cemGen = CemContent.generation();
        // Any single difference replays the whole base; unchanged ticks leave the running
        // animation alone.
        if (desired != this.lastState || clipChanged
                || disableArms != this.lastArmsDisabled
                || bcAttacking != this.lastBcAttacking
                || bcTwoHanded != this.lastBcTwoHanded
                || (!yieldToVanilla) != this.lastStateEnabled
                || ridingAnimated != this.lastRidingAnimated
                || cemEnabled != this.lastCemEnabled
                || cemGen != this.lastCemGen) {
            final boolean climbNow = desired == LocomotionState.CLIMB_MOVE;
            final boolean climbBefore = this.lastState == LocomotionState.CLIMB_MOVE;
            // Climb to climb snaps with no fade, so a clip change between climb variants does not
            // blend.
            int effFade = (climbNow && climbBefore) ? 0 : fade;
            // Short crossfade when a Better Combat attack starts or stops.
            if (bcAttacking != this.lastBcAttacking) effFade = Math.min(effFade, BC_ATTACK_FADE);

            // Base mask shared with a Better Combat attack, if its stack is shared.
            String bcSharedAttackMask = null;
            if (bcAttacking && bcSharedStack) {
                bcSharedAttackMask = BetterCombatCompat.bcAttackBaseMask(player);
            }

            final PlayContext ctx = resolvePlayContext(player, ridingAnimated, yieldToVanilla, bcAttacking, bcSharedAttackMask, bcTwoHanded, disableArms, resolvedClip);
            // CEM base eligibility: the environment uses the CEM base and either the coverage is full or the
            // bundled clip covers this state; while riding, only when the rig has a "ride" clip.
            final boolean cemFull = CemContent.fullCoverage();
            // CemContent.rig() is called twice; both calls must see the same rig for the riding
            // test to hold.
            final boolean allowCem = (env.usesCemBase(cemFull) && (cemFull || bundledCovers(desired, this.snapshot)))
                    || (env == Environment.RIDING && CemContent.rig() != null
                    && CemContent.rig().clip("ride") != null);
            applyPlayContext(player, ctx, effFade, allowCem);

            // Stored only after a replay, so the next tick compares against what was last actually
            // played.
            this.lastState = desired;
            this.lastResolvedClip = resolvedClip;
            this.lastArmsDisabled = disableArms;
            this.lastRidingAnimated = ridingAnimated;
            this.lastBcAttacking = bcAttacking;
            this.lastBcTwoHanded = bcTwoHanded;
            this.lastStateEnabled = !yieldToVanilla;
            this.lastCemEnabled = cemEnabled;
            this.lastCemGen = cemGen;
        }
    }

    private static PlayContext resolvePlayContext(final AbstractClientPlayer player, final boolean ridingAnimated, final boolean yieldToVanilla, final boolean bcAttacking, final String bcSharedAttackMask, final boolean bcTwoHanded, final boolean disableArms, final Identifier resolvedClip) {
        // Checked before yieldToVanilla, so the ride clip still plays when sleeping or sitting
        // also requests a yield.
        if (ridingAnimated) {
            if (!bcAttacking && !bcTwoHanded && !disableArms) {
                return PlayContext.fullBody(resolvedClip);
            }
            // Riding with an attack, a two-handed weapon or yielded arms: mask the arms out of the ride clip.
            return PlayContext.masked(resolvedClip, armYieldMask(player), false);
        }
        // A cleared context has no clip, which applyPlayContext turns into clearBase.
        if (yieldToVanilla) return PlayContext.clear();
        if (bcAttacking) {
            // Mid-attack: share the base only through Better Combat's mask, otherwise clear it.
            if (bcSharedAttackMask != null) return PlayContext.masked(resolvedClip, bcSharedAttackMask, false);
            return PlayContext.clear();
        }
        // Not attacking: a two-handed weapon or yielded arms masks the arms out; otherwise full body.
        if (bcTwoHanded || disableArms) {
            return PlayContext.masked(resolvedClip, armYieldMask(player), false);
        }
        return PlayContext.fullBody(resolvedClip);
    }

    /** Body mask that leaves the arms to others; the head is kept in the mask unless
     *  {@link MixinAnimCompat#ownsArms} reports the arms as owned. */
    private static String armYieldMask(final AbstractClientPlayer player) {
        // The mask is a comma-separated list of part names; dropping "head" leaves the head to the
        // other owner.
        return MixinAnimCompat.ownsArms(player)
                ? "body,legs,torso"
                : "body,legs,torso,head";
    }

    /** Whether the bundled base clip can serve {@code desired}: it has no sneak, crawl, walk-back,
     *  long-fall or slow-fall variant. */
    private static boolean bundledCovers(final LocomotionState desired, final PlayerSnapshot snapshot) {
        // Sneaking or crawling disqualifies the bundled clip whatever the selected state is.
        if (snapshot.sneaking || snapshot.crawling) return false;
        if (desired == LocomotionState.WALK_BACK) return false;
        if (desired == LocomotionState.FALLING_LONG || desired == LocomotionState.SLOW_FALLING) return false;
        return true;
    }

    /** Plays the resolved {@link PlayContext} through the base channel: no clip clears the base; a
     *  mask plays the clip masked on the base layer; otherwise the clip plays full-body. */
    private static void applyPlayContext(final AbstractClientPlayer player, final PlayContext ctx, final int fadeTicks, final boolean allowCem) {
        // Checks run in order: a null clip wins over any mask.
        if (ctx.clip() == null) {
            PlayerAnimManager.clearBase(player, fadeTicks);
        } else if (ctx.mask() == null) {
            PlayerAnimManager.playBase(player, ctx.clip(), fadeTicks, allowCem);
        } else {
            PlayerAnimManager.playMasked(player, PlayerAnimManager.Layer.BASE, ctx.clip(), ctx.mask(), fadeTicks, ctx.positionFromBelow(), false, allowCem);
        }
    }

    /** Resolves the animation to actually play for {@code desired} in a given {@code env}.
     *  Basic locomotion routes through the {@link BasicMovementRegistry}; everything else (or a basic
     *  move without a registry clip) uses the state's own animation. */
    private static Identifier resolveAnimId(final LocomotionState desired, final Environment env, final PlayerSnapshot snapshot) {
        // Non-basic states always use their own animId, even when the registry has a clip for the
        // environment.
        if (desired.isBasicMove()) {
            final BasicMovement bm = BasicMovementRegistry.forEnvironment(env);
            if (bm != null) {
                final Identifier clip = bm.clipFor(snapshot);
                // A null registry entry or a null clip falls back to the state's own animation.
                if (clip != null) return clip;
            }
        }
        return desired.animId();
    }

    /** Whether {@code state}'s animation group is enabled in the current config; when off, {@code tick}
     *  returns the player to vanilla animation. Riding is always enabled. */
    private static boolean isStateEnabled(final LocomotionState state) {
        final var anims = SmoothAnimConfig.get().animations;
        // An exhaustive switch over the enum: a new LocomotionState constant will not compile
        // until it gets a case here.
        return switch (state) {
            // The CEM procedural toggle alone keeps ground movement enabled even with groundMove
            // off.
            case GROUND_MOVE -> anims.groundMove || SmoothAnimConfig.get().procedural.cemAnimation;
            case SNEAK_IDLE, SNEAK_WALK -> anims.sneak;
            case JUMP_FIRST, JUMP_SECOND, JUMP_SLOW_FIRST, JUMP_SLOW_SECOND -> anims.jump;
            case FALL_FIRST, FALL_SECOND, FALLING_LONG, SLOW_FALLING -> anims.fall;
            case BOUNCE_JUMP -> anims.bounce;
            case BOUNCE_FALL -> anims.bounce;
            case WATER_MOVE -> anims.swim;
            case ELYTRA_MOVE -> anims.elytra;
            case CLIMB_MOVE -> anims.climb;
            case RIDE_MOVE -> true;          // always on
            case CRAWL, CRAWL_IDLE -> anims.crawl;
            case WALK_BACK -> anims.walkBack;
            case STEP_DOWN_LEFT, STEP_DOWN_RIGHT -> anims.stepDown;
            case SPRINT_STOP -> anims.sprintStop;
        };
    }
}

/*
 * Drives one player's client-side animation each tick. It refreshes a snapshot and lets an
 * exclusive full-body owner take over completely. Otherwise it classifies the environment,
 * advances the upper-body controller, picks a locomotion state and debounces it. It then either
 * lets the idle controller keep the base layer or replays the base layer. Replay is gated by the
 * last-* fields, so clearBase, playBase or playMasked runs only when a tracked input differs from
 * the previous replay. Those fields compare against the previous call, so the edge checks assume
 * tick runs once per game tick for the same player.
 */
package com.seldania.smoothplayeranimations.state;

import com.seldania.smoothplayeranimations.anim.BetterCombatCompat;
import com.seldania.smoothplayeranimations.anim.CreateCompat;
import com.seldania.smoothplayeranimations.anim.MixinAnimCompat;
import com.seldania.smoothplayeranimations.anim.PlayContext;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.cem.CemContent;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.motion.PlayerMomentum;
import com.seldania.smoothplayeranimations.state.content.RidingAnimations;
import com.seldania.smoothplayeranimations.state.movement.BasicMovement;
import com.seldania.smoothplayeranimations.state.movement.BasicMovementRegistry;
import com.seldania.smoothplayeranimations.state.rules.Environment;
import com.seldania.smoothplayeranimations.state.rules.LocomotionRules;
import com.seldania.smoothplayeranimations.state.rules.LocomotionState;
import com.seldania.smoothplayeranimations.state.rules.StateSelector;

import java.util.Objects;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

/**
 * 顶层状态机。每 tick 调用 {@link #tick}。
 *
 * <p>每 tick 流程：
 * <ol>
 *   <li>{@link PlayerSnapshot#update} 收集当前 tick 的快照</li>
 *   <li>{@link Environment#classify} 判定环境</li>
 *   <li>{@link ActionController#tick} 处理上半身</li>
 *   <li>{@link LocomotionRules} 选出期望 locomotion 状态</li>
 *   <li>若 期望状态 ≠ 上次状态 → 重播基础层动画</li>
 * </ol>
 *
 * <p>每个 tick 最多重播一次 base 动画。
 */
public final class PlayerStateMachine {

    /**
     * Consecutive ticks that a debounced candidate must persist before it is adopted. This applies
     * to locomotion changes that are neither a speed-up nor outside the debounce group, and to
     * clip selections of equal or lower rank.
     */
    private static final int GROUP_DEBOUNCE_TICKS = 3;

    private final ActionController action = new ActionController();
    private final PlayerSnapshot snapshot = new PlayerSnapshot();
    private final StateSelector locomotion = LocomotionRules.build();
    /**
     * Clip-level debouncer ranked by Selection.rank. It runs after the state-level debounce(), and
     * it is told the group changed whenever desired differs from lastState, so a new state's clip
     * is taken at once.
     */
    private final SelectionDebouncer<BasicMovement.Selection> basicSelectionDebouncer =
            new SelectionDebouncer<>(BasicMovement.Selection::rank, GROUP_DEBOUNCE_TICKS);

    /**
     * State from the last replay or idle tick. It is null at start and after exclusive ownership
     * ends, which forces the next replayIfChanged to replay.
     */
    private LocomotionState lastState;
    private Identifier lastResolvedClip;
    /**
     * Candidate that debounce() is counting, and how many consecutive ticks it has been seen. Both
     * are cleared whenever a state is returned immediately.
     */
    private LocomotionState pendingState;
    private int pendingTicks;
    /** BC 近战入场/退场时的剪辑过渡上限(tick)。 */
    private static final int BC_ATTACK_FADE = 6;

    /**
     * These last-* fields record the inputs of the last replay. replayIfChanged compares each of
     * them to decide between skipping, retargeting only the arm mask, or a full replay.
     */
    private boolean lastArmsDisabled;
    private boolean lastBcAttacking;
    private boolean lastBcTwoHanded;
    private boolean lastRidingAnimated;
    /**
     * Holds !yieldToVanilla from the last replay. It is set false on leaving exclusive ownership,
     * so that tick's comparison cannot match.
     */
    private boolean lastStateEnabled = true;
    private boolean lastCemEnabled;
    private int lastCemGen;
    private boolean lastSprintStopping;
    /**
     * True while an exclusive full-body owner held the player on the previous tick. Its rising
     * edge triggers a one-time release and its falling edge a one-time memory wipe.
     */
    private boolean wasExclusiveFullBodyOwned;

    /** 冲刺急停时施加的顺向冲量（见 {@link PlayerMomentum}）。 */
    private static final double SKID_IMPULSE = 0.30;

    /** 待机特殊响应控制器（见 {@link IdleBehaviorController}）。 */
    private final IdleBehaviorController idle = new IdleBehaviorController();

    public void tick(AbstractClientPlayer player) {
        // Configured smoothness is the default fade length in ticks for replays and for the idle
        // controller.
        int fade = SmoothAnimConfig.get().general.smoothness;

        snapshot.update(player);
        // Must run before anything else. When it returns true, this class does no locomotion or
        // upper-body work this tick.
        boolean exclusiveFullBodyOwner = PlayerAnimManager.refreshExclusiveFullBodyOwner(player);
        PlayerAnimManager.tickProceduralLayers(player);

        if (exclusiveFullBodyOwner) {
            // Only on the first owned tick: drop upper-body actions and the base layer with zero
            // fade, and reset the lantern and idle state, so nothing of ours lingers under the
            // owner.
            if (!wasExclusiveFullBodyOwned) {
                action.forceRelease(player, 0);
                PlayerAnimManager.clearBase(player, 0);
                PlayerAnimManager.resetLantern(player);
                idle.reset();
            }
            wasExclusiveFullBodyOwned = true;
            return;
        }
        // First tick after ownership ends: forget every remembered choice so the next
        // replayIfChanged plays fresh instead of assuming the old clip is still running.
        if (wasExclusiveFullBodyOwned) {
            wasExclusiveFullBodyOwned = false;
            lastState = null;
            lastResolvedClip = null;
            basicSelectionDebouncer.reset();
            pendingState = null;
            pendingTicks = 0;
            lastStateEnabled = false;
        }

        Environment env = Environment.classify(snapshot);

        // 急停冲量：不管基础层是否重播都要处理。
        maybeApplySkidMomentum(player);

        // Riding is animated only when the snapshot supplies ride animations. Otherwise riding
        // falls into yieldToVanilla below.
        boolean ridingAnimated = env == Environment.RIDING && snapshot.ridingAnims != null;

        // 链条吊起态（机械动力）：不套动画、不锁上臂，整块上肢让出。须在 tickUpperBody 之前检测，
        // 否则 ActionController 仍会按地面态处理上半身。
        boolean chainHang = CreateCompat.isHanging(player);

        UpperBodyMode upperMode;
        boolean disableArms;
        // Chain hang releases with forceRelease's default arguments, whereas the ownership edge
        // above passes an explicit zero.
        if (chainHang) {
            action.forceRelease(player);
            upperMode = UpperBodyMode.FREE;
            disableArms = false;
        } else {
            upperMode = tickUpperBody(player, env);
            disableArms = (upperMode == UpperBodyMode.YIELD);
        }

        // Enable switches are checked on the raw state, so turning a state off takes effect
        // without waiting for debounce.
        LocomotionState rawDesired = locomotion.select(env, snapshot);
        // 按未防抖的状态判断开关是否关闭。
        boolean trueStateDisabled = !isStateEnabled(rawDesired);
        LocomotionState desired = debounce(rawDesired);

        // Any of these hands the base layer back to vanilla. resolvePlayContext then returns a
        // clear context unless riding is animated.
        boolean yieldToVanilla = (env == Environment.RIDING && !ridingAnimated)
                || snapshot.sleeping || snapshot.sitting
                || trueStateDisabled || chainHang;

        // SPRINT_STOP 优先：即使仍有上半身动作，也清掉并放出上肢。
        if (desired == LocomotionState.SPRINT_STOP && !trueStateDisabled && !chainHang) {
            // This checks the debounced state, so the override starts only once SPRINT_STOP has
            // actually been adopted.
            action.forceRelease(player);
            upperMode = UpperBodyMode.FREE;
            disableArms = false;
        }

        // When idle owns the tick, replayIfChanged is skipped entirely, including clip selection
        // and the Better Combat and CEM comparisons.
        if (handleFidgetPhase(player, env, desired, upperMode, yieldToVanilla, disableArms, fade)) {
            return;
        }

        replayIfChanged(player, env, desired, ridingAnimated, yieldToVanilla, disableArms, fade);
    }

    /**
     * 冲刺急停的顺向冲量：仅在 sprintStopping 刚变为 true 的那一 tick、且急停动画开启时施加一次。
     */
    private void maybeApplySkidMomentum(AbstractClientPlayer player) {
        boolean stopping = snapshot.sprintStopping;
        // Edge detection: lastSprintStopping updates every call even when the sprintStop option is
        // off. Enabling the option during a stop therefore does not fire the impulse late.
        boolean justStarted = stopping && !lastSprintStopping;
        lastSprintStopping = stopping;
        if (justStarted && SmoothAnimConfig.get().animations.sprintStop) {
            PlayerMomentum.addRunwardImpulse(player, SKID_IMPULSE);
        }
    }

    /** 上半身状态机推进。链条吊起态已在 tick 中处理，此处不再处理。 */
    private UpperBodyMode tickUpperBody(AbstractClientPlayer player, Environment env) {
        // Environments that don't borrow the ground upper body, or sleeping or sitting, release
        // any action and leave the arms free.
        if (env.borrowsGroundUpper() && !snapshot.sleeping && !snapshot.sitting) {
            return action.tick(player, snapshot);
        }
        action.forceRelease(player);
        return UpperBodyMode.FREE;
    }

    /** 状态抖动缓冲。加速立刻生效，其余切换需连续 {@link #GROUP_DEBOUNCE_TICKS} tick。 */
    private LocomotionState debounce(LocomotionState rawDesired) {
        // Returned at once when there is no change or the two states are not in a debounce group.
        // The pending counter is cleared so an interrupted streak restarts later.
        if (rawDesired == lastState || !rawDesired.debouncesWith(lastState)) {
            pendingState = null;
            pendingTicks = 0;
            return rawDesired;
        }
        if (rawDesired.isSpeedUpFrom(lastState)) {
            pendingState = null;
            pendingTicks = 0;
            return rawDesired;
        }
        // Example with GROUP_DEBOUNCE_TICKS 3, lastState A and raw B on three ticks: pendingTicks
        // goes 1, 2, 3, returning A, A, then B. A different candidate in between resets the count
        // to 1.
        if (rawDesired == pendingState) {
            pendingTicks++;
        } else {
            pendingState = rawDesired;
            pendingTicks = 1;
        }
        return pendingTicks >= GROUP_DEBOUNCE_TICKS ? rawDesired : lastState;
    }

    /**
     * 待机特殊动画短路：返回 true = 本 tick 由待机动画接管（或维持），跳过常规基础层重播。
     *
     * <p>{@code idleSpecial} 与 {@code heldItemIdle} 都关时不允许触发。lastState/lastArmsDisabled/lastStateEnabled
     * 仍须推进，让退出待机后的常规重播只重播一次。
     */
    private boolean handleFidgetPhase(AbstractClientPlayer player, Environment env,
                                      LocomotionState desired, UpperBodyMode upperMode,
                                      boolean yieldToVanilla, boolean disableArms, int fade) {
        SmoothAnimConfig.Animations animCfg = SmoothAnimConfig.get().animations;
        // With both idle features off, fidgetAllowed is false, but idle.tick is still called every
        // tick with that flag.
        boolean anyFidgetFeature = animCfg.idleSpecial || animCfg.heldItemIdle;

        // 站在地面、不飞行、无实际位移且上肢空闲时才允许。
        boolean fidgetAllowed = anyFidgetFeature && env == Environment.GROUND && !snapshot.flying
                && desired == LocomotionState.GROUND_MOVE && !snapshot.moving
                && upperMode == UpperBodyMode.FREE && !yieldToVanilla;
        if (idle.tick(player, fidgetAllowed, fade)) {
            // Only these three are advanced, so lastResolvedClip and the Better Combat, riding and
            // CEM fields keep their values from the last full replay.
            lastState = desired;
            lastArmsDisabled = disableArms;
            lastStateEnabled = !yieldToVanilla;
            return true;
        }
        return false;
    }

    /** 基础层/上肢分层决策：与上次记录的状态比对，仅在变化时解析 {@link PlayContext} 并重播。 */
    private void replayIfChanged(AbstractClientPlayer player, Environment env,
                                 LocomotionState desired, boolean ridingAnimated,
                                 boolean yieldToVanilla, boolean disableArms, int fade) {
        boolean bcAttacking = snapshot.bcAttacking;
        boolean bcSharedStack = snapshot.bcSharedStack;
        boolean bcTwoHanded = snapshot.bcTwoHandedWeapon;
        // 剪辑选择：走 basicSelectionDebouncer 防相邻候选抖动。
        BasicMovement.Selection rawSelection = resolveBasicSelection(desired, env, snapshot);
        // The clip falls back to desired.animId() when there is no selection or the selection
        // carries no clip.
        BasicMovement.Selection acceptedSelection = basicSelectionDebouncer.update(rawSelection, desired != lastState);
        Identifier resolvedClip = acceptedSelection != null && acceptedSelection.clip() != null
                ? acceptedSelection.clip() : desired.animId();
        boolean clipChanged = !Objects.equals(resolvedClip, lastResolvedClip);
        // CEM 开关翻转或 generation 变化都触发重播。
        boolean cemEnabled = SmoothAnimConfig.get().procedural.cemAnimation;
        int cemGen = CemContent.generation();
        // 仅上臂让出态翻转时：原地 retarget 掩码而不停播；retarget 失败才落回常规重播。
        boolean armsOnly = disableArms != lastArmsDisabled
                && desired == lastState
                && !clipChanged
                && bcAttacking == lastBcAttacking
                && bcTwoHanded == lastBcTwoHanded
                && (!yieldToVanilla) == lastStateEnabled
                && ridingAnimated == lastRidingAnimated
                && cemEnabled == lastCemEnabled
                && cemGen == lastCemGen
                && !bcAttacking && !bcTwoHanded && !yieldToVanilla && !ridingAnimated;
        // A false return falls through. lastArmsDisabled still differs, so the equality check
        // below fails and a full replay runs.
        if (armsOnly && PlayerAnimManager.retargetBaseArmYield(player, disableArms)) {
            lastArmsDisabled = disableArms;
            return;
        }
        // Every tracked input matches the last replay, so the running clip is left untouched.
        if (desired == lastState && !clipChanged && disableArms == lastArmsDisabled
                && bcAttacking == lastBcAttacking && bcTwoHanded == lastBcTwoHanded
                && (!yieldToVanilla) == lastStateEnabled && ridingAnimated == lastRidingAnimated
                && cemEnabled == lastCemEnabled && cemGen == lastCemGen) {
            return;
        }

        boolean climbNow = desired == LocomotionState.CLIMB_MOVE;
        boolean climbBefore = lastState == LocomotionState.CLIMB_MOVE;
        // Climb-to-climb replays, for example on a clip or mask change, cut with zero fade. Better
        // Combat attack edges cap the fade, for example smoothness 10 becomes min(10, 6) = 6.
        int effFade = climbNow && climbBefore ? 0 : fade;
        if (bcAttacking != lastBcAttacking) {
            effFade = Math.min(effFade, BC_ATTACK_FADE);
        }
        // A shared attack mask is requested only while attacking on a shared stack. Otherwise a
        // Better Combat attack clears the base layer in resolvePlayContext.
        String bcSharedAttackMask = bcAttacking && bcSharedStack
                ? BetterCombatCompat.bcAttackBaseMask(player) : null;

        PlayContext ctx = resolvePlayContext(player, ridingAnimated, snapshot.ridingAnims, yieldToVanilla,
                bcAttacking, bcSharedAttackMask, bcTwoHanded, disableArms, resolvedClip);
        // 是否允许 CEM 承载：急停从不允许；环境使用 CEM 基础层且（全覆盖或 bundled 剪辑覆盖该状态）时允许；
        // 骑乘时 CEM rig 带 "ride" 剪辑也允许。
        boolean cemFull = CemContent.fullCoverage();
        // When CEM lacks full coverage, it may carry the base layer only if bundledCovers accepts
        // the state. A CEM rig with a "ride" clip also allows it while riding.
        boolean allowCem = (desired != LocomotionState.SPRINT_STOP)
                && ((env.usesCemBase(cemFull) && (cemFull || bundledCovers(desired, snapshot)))
                || (env == Environment.RIDING && CemContent.rig() != null && CemContent.rig().clip("ride") != null));
        applyPlayContext(player, ctx, effFade, allowCem);

        // All trackers update together after the apply, so the next tick compares against exactly
        // what was just played.
        lastState = desired;
        lastResolvedClip = resolvedClip;
        lastArmsDisabled = disableArms;
        lastRidingAnimated = ridingAnimated;
        lastBcAttacking = bcAttacking;
        lastBcTwoHanded = bcTwoHanded;
        lastStateEnabled = !yieldToVanilla;
        lastCemEnabled = cemEnabled;
        lastCemGen = cemGen;
    }

    private static PlayContext resolvePlayContext(AbstractClientPlayer player, boolean ridingAnimated,
                                                  RidingAnimations.RideAnims ridingAnims, boolean yieldToVanilla,
                                                  boolean bcAttacking, String bcSharedAttackMask,
                                                  boolean bcTwoHanded, boolean disableArms,
                                                  Identifier resolvedClip) {
        // Order of precedence: animated riding, then yield to vanilla, then Better Combat attack,
        // then two-handed or arm yield, then full body. On a vanilla seat, any arm conflict clears
        // the base layer; otherwise only the boat overlay mask plays.
        if (ridingAnimated) {
            boolean vanillaSeat = ridingAnims != null && ridingAnims.vanillaSeat();
            if (vanillaSeat) {
                if (bcAttacking || bcTwoHanded || disableArms) {
                    return PlayContext.clear();
                }
                return PlayContext.masked(resolvedClip, RidingAnimations.BOAT_OVERLAY_MASK, false);
            }
            if (bcAttacking || bcTwoHanded || disableArms) {
                return PlayContext.masked(resolvedClip, armYieldMask(player), false);
            }
            return PlayContext.fullBody(resolvedClip);
        }
        if (yieldToVanilla) {
            return PlayContext.clear();
        }
        if (bcAttacking) {
            if (bcSharedAttackMask != null) {
                return PlayContext.masked(resolvedClip, bcSharedAttackMask, false);
            }
            return PlayContext.clear();
        }
        if (bcTwoHanded || disableArms) {
            return PlayContext.masked(resolvedClip, armYieldMask(player), false);
        }
        return PlayContext.fullBody(resolvedClip);
    }

    private static String armYieldMask(AbstractClientPlayer player) {
        // When MixinAnimCompat reports that it owns the arms, the mask omits "head"; otherwise
        // head stays in the base-layer mask.
        return MixinAnimCompat.ownsArms(player)
                ? "body,legs,torso" : "body,legs,torso,head";
    }

    private static boolean bundledCovers(LocomotionState desired, PlayerSnapshot snapshot) {
        // Only consulted when CEM coverage is partial. Sneaking, crawling and the four listed
        // states count as not covered by bundled clips.
        return !snapshot.sneaking && !snapshot.crawling
                && desired != LocomotionState.WALK_BACK
                && desired != LocomotionState.SPRINT_STOP
                && desired != LocomotionState.FALLING_LONG
                && desired != LocomotionState.SLOW_FALLING;
    }

    private static void applyPlayContext(AbstractClientPlayer player, PlayContext ctx, int fadeTicks,
                                         boolean allowCem) {
        // A null clip clears the base layer, a null mask plays the clip on every part, and
        // otherwise the clip plays masked on the BASE layer.
        if (ctx.clip() == null) {
            PlayerAnimManager.clearBase(player, fadeTicks);
        } else if (ctx.mask() == null) {
            PlayerAnimManager.playBase(player, ctx.clip(), fadeTicks, allowCem);
        } else {
            // 掩码播放：positionFromBelow 由 ctx 决定。
            PlayerAnimManager.playMasked(player, PlayerAnimManager.Layer.BASE, ctx.clip(), ctx.mask(), fadeTicks,
                    ctx.positionFromBelow(), false, allowCem);
        }
    }

    /**
     * 基础移动状态的剪辑选择：非基础移动或当前环境无注册的 {@link BasicMovement} 时返回 null
     * （此时使用 {@code desired.animId()}）。
     */
    private static BasicMovement.Selection resolveBasicSelection(
            LocomotionState desired, Environment env, PlayerSnapshot snapshot) {
        // Only basic-move states pick clips from the registry; all other states use their fixed
        // animId.
        if (!desired.isBasicMove()) return null;
        BasicMovement movement = BasicMovementRegistry.forEnvironment(env);
        return movement == null ? null : movement.select(snapshot);
    }

    /** 状态对应的配置开关是否打开。 */
    private static boolean isStateEnabled(LocomotionState state) {
        SmoothAnimConfig.Animations a = SmoothAnimConfig.get().animations;
        // This is a switch expression over the enum with no default, so a new LocomotionState
        // constant fails to compile until it gets a case here. A null state throws.
        return switch (state) {
            case GROUND_MOVE -> {
                // groundMove 关闭时，开启 CEM 动画仍允许地面移动状态。
                SmoothAnimConfig.Procedural proc = SmoothAnimConfig.get().procedural;
                // With groundMove off, enabling CEM animation still keeps GROUND_MOVE out of
                // yieldToVanilla.
                yield a.groundMove || proc.cemAnimation;
            }
            case WALK_BACK -> a.walkBack;
            case STEP_DOWN_LEFT, STEP_DOWN_RIGHT -> a.stepDown;
            case SNEAK_IDLE, SNEAK_WALK -> a.sneak;
            case JUMP_FIRST, JUMP_SECOND, JUMP_SLOW_FIRST, JUMP_SLOW_SECOND -> a.jump;
            case FALL_FIRST, FALL_SECOND, FALLING_LONG, SLOW_FALLING -> a.fall;
            case BOUNCE_JUMP -> a.bounce;
            case BOUNCE_FALL -> a.bounce;
            case CRAWL_IDLE, CRAWL -> a.crawl;
            case WATER_MOVE -> a.swim;
            case ELYTRA_MOVE -> a.elytra;
            case CLIMB_MOVE -> a.climb;
            // 骑乘是否播放由上游 ridingAnimated 决定。
            case RIDE_MOVE -> true;
            case SPRINT_STOP -> a.sprintStop;
        };
    }

}

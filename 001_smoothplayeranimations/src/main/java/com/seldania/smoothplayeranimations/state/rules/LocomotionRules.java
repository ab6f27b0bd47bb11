/*
 * Builds the locomotion state selector: each rule ties an environment and a target state to a
 * priority number and a predicate over the player snapshot, with GROUND_MOVE as the default state.
 * The air rules query clip lengths from PlayerAnimManager, so the jump and fall windows follow
 * those clips, with fixed tick fallbacks.
 */
package com.seldania.smoothplayeranimations.state.rules;

import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.state.PlayerSnapshot;
import com.seldania.smoothplayeranimations.state.content.Anims;

/**
 * 移动状态的 {@link StateSelector} 注册表。<br><br>
 *
 * 每条规则：环境、状态、优先级、条件；默认状态为 GROUND_MOVE。
 */
public final class LocomotionRules {

    /**
     * Only static members; never instantiated.
     */
    private LocomotionRules() {
    }

    /** 跳跃剪辑长度（tick），取不到时为 14 */
    private static int jumpClipTicks() {
        // Looked up on every jump predicate test; a jump state holds while airTimeTicks is at most
        // this value, for example 14 when the length is unavailable.
        return PlayerAnimManager.animationLengthTicks(Anims.JUMP_FIRST, 14);
    }

    /** 下落剪辑末尾的 tick，取不到时为 20 */
    private static int fallEnd() {
        // FALL_FIRST and FALL_SECOND keep matching while descentTicks is at most this end tick, or
        // until reachedFallingHeight is set.
        return PlayerAnimManager.animationEndTick(Anims.FALL_FIRST, 20);
    }

    /** 走下台阶时的落脚：落深超过 3 格不算；慢跳下行时按起跳脚，踩空时按领先脚的另一只。 */
    private static boolean stepDownFoot(PlayerSnapshot s, boolean wantLeft) {
        // Drops over 3 blocks are left to the FALLING_LONG rule, which uses the same 3.0 cutoff.
        if (s.fallDistance > 3.0F) return false;
        // After a latched slow jump, once velocityY is zero or below, the side is the jump foot:
        // jumpFootLeft true matches only wantLeft true.
        if (s.slowJumpLatched && s.velocityY <= 0.0) return s.jumpFootLeft == wantLeft;
        // Stepping off an edge lands on the foot opposite the leading one, so leftFootLead true
        // matches STEP_DOWN_RIGHT.
        if (s.steppedOffThisAir) return !s.leftFootLead == wantLeft;
        return false;
    }

    public static StateSelector build() {
        // Priority numbers order rules within an environment: the four jump states share 66
        // because slowJumpLatched and jumpFootLeft make them mutually exclusive, FALLING_LONG
        // appears at 64 for long drops and again at 60 once reachedFallingHeight is set,
        // BOUNCE_JUMP at 12 covers rising while 10 catches the rest, and each moving crawl or
        // sneak state sits two above its idle twin.
        return new StateSelector(LocomotionState.GROUND_MOVE)
                // 水中、攀爬、滑翔、骑乘各自只有一个移动状态
                .add(Environment.WATER, LocomotionState.WATER_MOVE, 10, s -> true)
                .add(Environment.CLIMB, LocomotionState.CLIMB_MOVE, 10, s -> true)
                .add(Environment.ELYTRA, LocomotionState.ELYTRA_MOVE, 10, s -> true)
                .add(Environment.RIDING, LocomotionState.RIDE_MOVE, 10, s -> true)
                // 空中：缓降 > 起跳 > 长距离下落 > 走下台阶 > 下落
                .add(Environment.AIR, LocomotionState.SLOW_FALLING, 68, s -> s.velocityY < 0.0 && s.slowFalling)
                .add(Environment.AIR, LocomotionState.JUMP_FIRST, 66,
                        s -> !s.steppedOffThisAir && !s.descending && !s.slowJumpLatched
                                && s.jumpFootLeft && s.airTimeTicks <= jumpClipTicks())
                .add(Environment.AIR, LocomotionState.JUMP_SECOND, 66,
                        s -> !s.steppedOffThisAir && !s.descending && !s.slowJumpLatched
                                && !s.jumpFootLeft && s.airTimeTicks <= jumpClipTicks())
                .add(Environment.AIR, LocomotionState.JUMP_SLOW_FIRST, 66,
                        s -> !s.steppedOffThisAir && !s.descending && s.slowJumpLatched
                                && s.jumpFootLeft && s.airTimeTicks <= jumpClipTicks())
                .add(Environment.AIR, LocomotionState.JUMP_SLOW_SECOND, 66,
                        s -> !s.steppedOffThisAir && !s.descending && s.slowJumpLatched
                                && !s.jumpFootLeft && s.airTimeTicks <= jumpClipTicks())
                .add(Environment.AIR, LocomotionState.FALLING_LONG, 64,
                        s -> s.velocityY <= 0.0 && s.fallDistance > 3.0F)
                .add(Environment.AIR, LocomotionState.STEP_DOWN_LEFT, 63,
                        s -> stepDownFoot(s, true))
                .add(Environment.AIR, LocomotionState.STEP_DOWN_RIGHT, 63,
                        s -> stepDownFoot(s, false))
                // 下落：按起跳脚分左右，剪辑播完且到达下落高度后交给长距离下落
                .add(Environment.AIR, LocomotionState.FALL_FIRST, 62,
                        s -> (s.jumpFootLeft && (s.descentTicks <= fallEnd() || !s.reachedFallingHeight)))
                .add(Environment.AIR, LocomotionState.FALL_SECOND, 62,
                        s -> (!s.jumpFootLeft && (s.descentTicks <= fallEnd() || !s.reachedFallingHeight)))
                .add(Environment.AIR, LocomotionState.FALLING_LONG, 60,
                        s -> s.reachedFallingHeight)
                // 弹射：上升时为弹跳，否则为弹射下落
                .add(Environment.BOUNCE, LocomotionState.BOUNCE_JUMP, 12,
                        s -> s.velocityY > 0.0)
                .add(Environment.BOUNCE, LocomotionState.BOUNCE_FALL, 10,
                        s -> true)
                // 地面：爬行 > 潜行 > 疾跑急停 > 后退 > 普通移动
                .add(Environment.GROUND, LocomotionState.CRAWL, 72,
                        s -> s.crawling && s.moving)
                .add(Environment.GROUND, LocomotionState.CRAWL_IDLE, 70,
                        s -> s.crawling)
                .add(Environment.GROUND, LocomotionState.SNEAK_WALK, 42,
                        s -> s.sneaking && s.moving)
                .add(Environment.GROUND, LocomotionState.SNEAK_IDLE, 40,
                        s -> s.sneaking)
                .add(Environment.GROUND, LocomotionState.SPRINT_STOP, 30,
                        s -> !s.moving && s.sprintStopping)
                .add(Environment.GROUND, LocomotionState.WALK_BACK, 25,
                        s -> s.moving && s.movingBackward)
                .add(Environment.GROUND, LocomotionState.GROUND_MOVE, 20,
                        s -> true);
    }
}

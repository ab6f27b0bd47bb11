/*
 * Builds the StateSelector that maps an environment and a snapshot to a locomotion state, with
 * GROUND_MOVE as the fallback. Water, climbing, elytra and riding each map to one catch-all
 * basic-move state. AIR splits by priority into slow-fall, jump, step-down and fall clips, and
 * BOUNCE splits by vertical direction. GROUND checks crawling, sneaking, sprint stopping and
 * backward walking before its catch-all, and clip lengths are read from PlayerAnimManager each
 * time a rule is tested.
 */
package com.seldania.smoothplayeranimations.state.rules;

import static com.seldania.smoothplayeranimations.state.rules.LocomotionState.*;

import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.state.PlayerSnapshot;
import com.seldania.smoothplayeranimations.state.content.Anims;

public final class LocomotionRules {

    private LocomotionRules() {}

    /**
     * Jump rules hold only while air time is within this many ticks.
     */
    private static int jumpClipTicks() {
        return PlayerAnimManager.animationLengthTicks(Anims.JUMP_FIRST, 14);
    }

    private static int fallEnd() {
        return PlayerAnimManager.animationEndTick(Anims.FALL_FIRST, 20);
    }

    /**
     * Returns false past a fall distance of 3 so FALLING_LONG at 64 takes over. Since wantLeft
     * true and false get opposite answers, at most one step-down rule matches.
     */
    private static boolean stepDownFoot(PlayerSnapshot s, boolean wantLeft) {
        if (s.fallDistance > 3.0F) return false;
        // After a latched slow jump, once vertical velocity is zero or negative, the step-down
        // foot follows the jump foot.
        if (s.slowJumpLatched && s.velocityY <= 0.0) {
            return s.jumpFootLeft == wantLeft;
        }
        if (s.steppedOffThisAir) {
            // Stepping off an edge uses the foot opposite leftFootLead.
            return (!s.leftFootLead) == wantLeft;
        }
        return false;
    }

    /**
     * Priorities compete only within one environment. The four jump rules split on slowJumpLatched
     * and jumpFootLeft, so at most one matches, and SLOW_FALLING at 68 beats them all. FALL_FIRST,
     * FALL_SECOND and FALLING_LONG at 60 together cover every AIR snapshot, since either
     * reachedFallingHeight holds or its negation does, so AIR reaches GROUND_MOVE only when the
     * enabled filter rejects them.
     */
    public static StateSelector build() {
        return new StateSelector(GROUND_MOVE)
                .add(Environment.WATER,   WATER_MOVE, 10, s -> true)
                .add(Environment.CLIMB,   CLIMB_MOVE, 10, s -> true)
                .add(Environment.ELYTRA,  ELYTRA_MOVE, 10, s -> true)
                .add(Environment.RIDING,  RIDE_MOVE, 10, s -> true)
                .add(Environment.AIR, SLOW_FALLING, 68, s -> s.velocityY < 0.0 && s.slowFalling)
                .add(Environment.AIR, JUMP_FIRST,   66, s -> !s.descending && !s.slowJumpLatched
                                    && s.jumpFootLeft && s.airTimeTicks <= jumpClipTicks())
                .add(Environment.AIR, JUMP_SECOND, 66, s -> !s.descending && !s.slowJumpLatched
                                    && !s.jumpFootLeft && s.airTimeTicks <= jumpClipTicks())
                .add(Environment.AIR, JUMP_SLOW_FIRST, 66, s -> !s.descending && s.slowJumpLatched
                                    && s.jumpFootLeft && s.airTimeTicks <= jumpClipTicks())
                .add(Environment.AIR, JUMP_SLOW_SECOND, 66, s -> !s.descending && s.slowJumpLatched
                                    && !s.jumpFootLeft && s.airTimeTicks <= jumpClipTicks())
                .add(Environment.AIR, FALLING_LONG, 64, s -> s.velocityY <= 0.0
                                    && s.fallDistance > 3.0F)
                .add(Environment.AIR, STEP_DOWN_LEFT,  63, s -> stepDownFoot(s, true))
                .add(Environment.AIR, STEP_DOWN_RIGHT, 63, s -> stepDownFoot(s, false))
                .add(Environment.AIR, FALL_FIRST, 62, s -> s.jumpFootLeft
                                    && (s.descentTicks <= fallEnd() || !s.reachedFallingHeight))
                .add(Environment.AIR, FALL_SECOND, 62, s -> !s.jumpFootLeft
                                    && (s.descentTicks <= fallEnd() || !s.reachedFallingHeight))
                .add(Environment.AIR, FALLING_LONG, 60, s -> s.reachedFallingHeight)
                .add(Environment.BOUNCE, BOUNCE_JUMP, 12, s -> s.velocityY > 0.0)
                .add(Environment.BOUNCE, BOUNCE_FALL, 10, s -> true)
                .add(Environment.GROUND, CRAWL, 72, s -> s.crawling && s.moving)
                .add(Environment.GROUND, CRAWL_IDLE, 70, s -> s.crawling)
                .add(Environment.GROUND, SNEAK_WALK, 42, s -> s.sneaking && s.moving)
                .add(Environment.GROUND, SNEAK_IDLE, 40, s -> s.sneaking)
                .add(Environment.GROUND, SPRINT_STOP, 30, s -> !s.moving && s.sprintStopping)
                .add(Environment.GROUND, WALK_BACK, 25, s -> s.moving && s.movingBackward)
                .add(Environment.GROUND, GROUND_MOVE, 20, s -> true);
    }
}

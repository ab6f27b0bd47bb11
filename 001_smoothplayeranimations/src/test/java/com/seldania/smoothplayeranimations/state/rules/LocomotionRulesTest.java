/*
 * Tests the two selection steps without a game session: Environment.classify maps a PlayerSnapshot
 * to an environment, and the rule set from LocomotionRules.build picks a state for an environment
 * and a snapshot. Most cases set several flags at once, so the expected result shows which flag
 * outranks the others. Each query builds its snapshot from scratch, so no value carries over
 * between cases.
 */
package com.seldania.smoothplayeranimations.state.rules;

import static com.seldania.smoothplayeranimations.state.rules.LocomotionState.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seldania.smoothplayeranimations.state.PlayerSnapshot;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The priorities of the environment and locomotion-state rules the lower-body clip rests on. */
class LocomotionRulesTest {
    /**
     * Every snapshot starts on the ground; the air cases clear onGround themselves.
     */
    private static PlayerSnapshot snap(Consumer<PlayerSnapshot> setup) {
        PlayerSnapshot s = new PlayerSnapshot();
        s.onGround = true;
        setup.accept(s);
        return s;
    }

    /**
     * The rule set is built anew for each call.
     */
    private static LocomotionState select(Environment env, Consumer<PlayerSnapshot> setup) {
        return LocomotionRules.build().select(env, snap(setup));
    }

    @Test
    void environmentPriorities() {
        // Being a passenger outranks flying; flying while fall-flying on the ground still
        // classifies as GROUND.
        assertEquals(Environment.RIDING, Environment.classify(snap(s -> { s.isPassenger = true; s.flying = true; })));
        assertEquals(Environment.GROUND, Environment.classify(snap(s -> { s.flying = true; s.fallFlying = true; })));
        // Off the ground, fall-flying in water gives ELYTRA, and water outranks climbing; in water
        // while on the ground stays GROUND.
        assertEquals(Environment.ELYTRA, Environment.classify(snap(s -> { s.fallFlying = true; s.inWaterOrBubble = true; s.onGround = false; })));
        assertEquals(Environment.WATER, Environment.classify(snap(s -> { s.inWaterOrBubble = true; s.climbing = true; s.onGround = false; })));
        assertEquals(Environment.GROUND, Environment.classify(snap(s -> s.inWaterOrBubble = true)));
        assertEquals(Environment.CLIMB, Environment.classify(snap(s -> s.climbing = true)));
        // Off the ground, a recent exit from a cling environment with a passive bounce still
        // counts as GROUND, as does flat slime ground; bounce contact gives BOUNCE, and plain
        // off-ground gives AIR.
        assertEquals(Environment.GROUND, Environment.classify(snap(s -> { s.onGround = false; s.recentlyLeftClingEnv = true; s.passiveBounce = true; })));
        assertEquals(Environment.BOUNCE, Environment.classify(snap(s -> s.bounceContact = true)));
        assertEquals(Environment.GROUND, Environment.classify(snap(s -> { s.onGround = false; s.slimeFlatGround = true; })));
        assertEquals(Environment.AIR, Environment.classify(snap(s -> s.onGround = false)));
    }

    @Test
    void groundAndAirStatePriorities() {
        // Crawling outranks sneaking and moving; crawling without moving gives CRAWL_IDLE.
        assertEquals(CRAWL, select(Environment.GROUND, s -> { s.crawling = true; s.sneaking = true; s.moving = true; }));
        assertEquals(CRAWL_IDLE, select(Environment.GROUND, s -> s.crawling = true));
        assertEquals(SNEAK_WALK, select(Environment.GROUND, s -> { s.sneaking = true; s.moving = true; }));
        // Sneaking outranks a sprint stop, a sprint stop alone gives SPRINT_STOP, and moving
        // backward outranks it.
        assertEquals(SNEAK_IDLE, select(Environment.GROUND, s -> { s.sneaking = true; s.sprintStopping = true; }));
        assertEquals(SPRINT_STOP, select(Environment.GROUND, s -> s.sprintStopping = true));
        assertEquals(WALK_BACK, select(Environment.GROUND, s -> { s.moving = true; s.movingBackward = true; s.sprintStopping = true; }));
        assertEquals(GROUND_MOVE, select(Environment.GROUND, s -> s.moving = true));

        // Slow falling wins over a 5-block fall at -0.1 vertical speed.
        assertEquals(SLOW_FALLING, select(Environment.AIR, s -> { s.slowFalling = true; s.velocityY = -0.1; s.fallDistance = 5; }));
        // Three ticks into the air, the left-foot jump flag gives JUMP_FIRST, and a latched slow
        // jump still rising at 0.1 gives JUMP_SLOW_SECOND.
        assertEquals(JUMP_FIRST, select(Environment.AIR, s -> { s.jumpFootLeft = true; s.airTimeTicks = 3; }));
        assertEquals(JUMP_SLOW_SECOND, select(Environment.AIR, s -> { s.slowJumpLatched = true; s.airTimeTicks = 3; s.velocityY = 0.1; }));
        // Past the 14-tick jump clip the same rise counts as the fall of that foot.
        assertEquals(FALL_SECOND, select(Environment.AIR, s -> s.airTimeTicks = 15));
        // A step-off with the left foot leading gives STEP_DOWN_RIGHT at fallDistance 1.
        assertEquals(STEP_DOWN_RIGHT, select(Environment.AIR, s -> { s.steppedOffThisAir = true; s.leftFootLead = true; s.fallDistance = 1; }));
        // A latched slow jump descending on the left foot gives STEP_DOWN_LEFT.
        assertEquals(STEP_DOWN_LEFT, select(Environment.AIR, s -> { s.slowJumpLatched = true; s.jumpFootLeft = true; s.descending = true; }));
        // The same step-off at fallDistance 4 and -0.5 vertical speed becomes FALLING_LONG.
        assertEquals(FALLING_LONG, select(Environment.AIR, s -> { s.steppedOffThisAir = true; s.fallDistance = 4; s.velocityY = -0.5; }));
        // After 25 ticks of descent from a left-foot jump the state is FALL_FIRST, until
        // reachedFallingHeight makes it FALLING_LONG.
        assertEquals(FALL_FIRST, select(Environment.AIR, s -> { s.jumpFootLeft = true; s.descending = true; s.descentTicks = 25; }));
        assertEquals(FALLING_LONG, select(Environment.AIR, s -> { s.descending = true; s.descentTicks = 25; s.reachedFallingHeight = true; }));
        // In BOUNCE the sign of velocityY picks the clip: +0.3 gives BOUNCE_JUMP, -0.3 gives
        // BOUNCE_FALL.
        assertEquals(BOUNCE_JUMP, select(Environment.BOUNCE, s -> s.velocityY = 0.3));
        assertEquals(BOUNCE_FALL, select(Environment.BOUNCE, s -> s.velocityY = -0.3));
        // In WATER, sneaking gives no sneak state; the result is WATER_MOVE even though moving is
        // false.
        assertEquals(WATER_MOVE, select(Environment.WATER, s -> s.sneaking = true));
    }
}

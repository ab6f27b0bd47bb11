/*
 * Classifies a snapshot into an Environment by testing every rule and keeping the highest-priority
 * match. It defaults to GROUND when none match, such as for a player standing on ground who is not
 * riding, flying, gliding or climbing.
 */
package com.seldania.smoothplayeranimations.state.rules;

import com.seldania.smoothplayeranimations.state.PlayerSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class EnvironmentRules {

    private record Rule(Environment env, int priority, Predicate<PlayerSnapshot> condition) {}

    private static final List<Rule> RULES = new ArrayList<>();

    static {
        add(Environment.RIDING, 70, s -> s.isPassenger);
        // Flying ranks above elytra, water and climbing, so flight is classified as GROUND.
        add(Environment.GROUND, 60, s -> s.flying);
        add(Environment.ELYTRA, 50, s -> s.fallFlying);
        add(Environment.WATER,  40, s -> s.inWaterOrBubble && !s.onGround);
        add(Environment.CLIMB,  30, s -> s.climbing);
        // Just after leaving a clinging environment, an airborne player stays GROUND rather than
        // AIR or BOUNCE.
        add(Environment.GROUND, 25, s -> !s.onGround && s.recentlyLeftClingEnv);
        // Java binds && tighter than ||, so bounceContact alone selects BOUNCE even when on
        // ground.
        add(Environment.BOUNCE, 20, s -> !s.onGround && s.passiveBounce || s.bounceContact);
        add(Environment.GROUND, 15, s -> !s.onGround && s.slimeFlatGround);
        add(Environment.AIR,    10, s -> !s.onGround);
    }

    private static void add(Environment env, int priority,
                            Predicate<PlayerSnapshot> condition) {
        RULES.add(new Rule(env, priority, condition));
    }

    private EnvironmentRules() {}

    public static Environment classify(PlayerSnapshot s) {
        Rule best = null;
        for (Rule r : RULES) {
            if (!r.condition.test(s)) continue;
            // Strict > keeps the earlier rule on equal priority; a matching rule never replaces a
            // higher one.
            if (best == null || r.priority > best.priority) best = r;
        }
        return best != null ? best.env : Environment.GROUND;
    }
}

/*
 * Picks a movement animation clip from a player snapshot using two tier lists. Conditional tiers
 * are tested in the order they were added and win first. Otherwise a stopped player gets the idle
 * tier, and a moving player gets the highest speed tier whose threshold their recent top speed
 * reaches. Builder methods return the same instance so tiers can be chained, and clipFor and
 * isIdle both run the same selection through selectTier.
 */
package com.seldania.smoothplayeranimations.state.movement;

import com.seldania.smoothplayeranimations.state.PlayerSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public final class BasicMovement {

    /**
     * One entry in either list: threshold matters only in the speed list, and condition only in
     * the conditional list, where it is never null.
     */
    public static final class Tier {
        final float threshold;
        final Predicate<PlayerSnapshot> condition;
        final boolean isIdle;
        /**
         * A function so a clip can be computed per snapshot; fixed clips are wrapped as constant
         * lambdas.
         */
        final Function<PlayerSnapshot, Identifier> clip;

        Tier(float threshold, Predicate<PlayerSnapshot> condition,
             boolean isIdle, Function<PlayerSnapshot, Identifier> clip) {
            this.threshold = threshold;
            this.condition = condition;
            this.isIdle = isIdle;
            this.clip = clip;
        }

        public Identifier pick(PlayerSnapshot s) {
            return clip.apply(s);
        }
    }

    private final List<Tier> speedTiers = new ArrayList<>();
    private final List<Tier> condTiers = new ArrayList<>();

    public BasicMovement addTier(float threshold, Identifier clip) {
        speedTiers.add(new Tier(threshold, null, false, s -> clip));
        // Re-sorted ascending after each insert so selectTier can keep the last threshold reached;
        // List.sort is stable, so equal thresholds keep insertion order.
        speedTiers.sort((a, b) -> Float.compare(a.threshold, b.threshold));
        return this;
    }

    public BasicMovement addIdleTier(Identifier clip) {
        return addIdleTier(s -> clip);
    }

    public BasicMovement addIdleTier(Function<PlayerSnapshot, Identifier> clip) {
        // The idle tier sits at threshold 0 in the speed list, so a moving player is also given
        // it. For example, a recent top speed of 0.1 on ground reaches 0 but not WALK at 0.17, so
        // it picks IDLE.
        speedTiers.add(new Tier(0f, null, true, clip));
        speedTiers.sort((a, b) -> Float.compare(a.threshold, b.threshold));
        return this;
    }

    public BasicMovement addConditionalTier(Predicate<PlayerSnapshot> condition,
                                            Identifier clip) {
        return addConditionalTier(condition, s -> clip);
    }

    public BasicMovement addConditionalTier(Predicate<PlayerSnapshot> condition,
                                            Function<PlayerSnapshot, Identifier> clip) {
        condTiers.add(new Tier(0f, condition, false, clip));
        return this;
    }

    /**
     * Returns null when nothing applies, for example a stopped player with no idle tier
     * registered, or a moving player whose speed reaches no threshold.
     */
    public Tier selectTier(PlayerSnapshot s) {
        for (Tier t : condTiers) {
            if (t.condition.test(s)) return t;
        }
        if (!s.moving) return idleTier();

        Tier best = null;
        for (Tier t : speedTiers) {
            // No break: the list is ascending, so the last match is the highest reached. A speed
            // of 0.2 against 0 and 0.17 ends on 0.17.
            if (s.recentMaxSpeed >= t.threshold) best = t;
        }
        return best;
    }

    private Tier idleTier() {
        for (Tier t : speedTiers) {
            if (t.isIdle) return t;
        }
        return null;
    }

    public Identifier clipFor(PlayerSnapshot s) {
        Tier t = selectTier(s);
        // A null tier gives a null clip rather than an exception.
        return t != null ? t.pick(s) : null;
    }

    public boolean isIdle(PlayerSnapshot s) {
        Tier t = selectTier(s);
        return t != null && t.isIdle;
    }
}

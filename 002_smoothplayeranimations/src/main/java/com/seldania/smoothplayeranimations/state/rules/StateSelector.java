/*
 * Holds an ordered list of StateRules and returns the highest-priority state whose environment,
 * condition and enabled filter all match, or the fallback otherwise.
 */
package com.seldania.smoothplayeranimations.state.rules;

import com.seldania.smoothplayeranimations.state.PlayerSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class StateSelector {

    private final List<StateRule> rules = new ArrayList<>();
    private final LocomotionState fallback;

    public StateSelector(LocomotionState fallback) {
        this.fallback = fallback;
    }

    public StateSelector add(Environment env, LocomotionState state,
                             int priority, Predicate<PlayerSnapshot> condition) {
        rules.add(new StateRule(env, state, priority, condition));
        return this;
    }

    public LocomotionState select(Environment env, PlayerSnapshot snap,
                                  Predicate<LocomotionState> enabled) {
        StateRule best = null;
        for (StateRule rule : rules) {
            if (rule.env() != env) continue;
            if (!rule.condition().test(snap)) continue;
            // A rejected state drops out and a lower rule can win: with SLOW_FALLING disabled, a
            // slow fall longer than 3 blocks yields FALLING_LONG at 64.
            if (!enabled.test(rule.state())) continue;
            // Equal priority keeps the earlier-added rule.
            if (best == null || rule.priority() > best.priority()) best = rule;
        }
        return best != null ? best.state() : fallback;
    }

    public LocomotionState select(Environment env, PlayerSnapshot snap) {
        // Accepts every state.
        return select(env, snap, s -> true);
    }
}

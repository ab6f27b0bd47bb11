/*
 * Pairs a locomotion state with the environment, priority and snapshot condition under which
 * StateSelector may pick it.
 */
package com.seldania.smoothplayeranimations.state.rules;

import com.seldania.smoothplayeranimations.state.PlayerSnapshot;

import java.util.function.Predicate;

public record StateRule(Environment env, LocomotionState state,
                        int priority, Predicate<PlayerSnapshot> condition) {}

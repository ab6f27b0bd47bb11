/*
 * Builds one BasicMovement per environment once, at class load, and hands them out by environment.
 * AIR and BOUNCE get no entry, so forEnvironment returns null for them.
 */
package com.seldania.smoothplayeranimations.state.movement;

import com.seldania.smoothplayeranimations.state.content.Anims;
import com.seldania.smoothplayeranimations.state.rules.Environment;

import java.util.EnumMap;
import java.util.Map;

public final class BasicMovementRegistry {

    private static final Map<Environment, BasicMovement> BY_ENV = new EnumMap<>(Environment.class);

    static {
        // Conditional tiers are tried before speed tiers, in insertion order, so RUN is checked
        // before WALK_SLOW and a slowed sprinter runs. Standing on slime allows RUN below 0.24.
        BY_ENV.put(Environment.GROUND, new BasicMovement()
                .addIdleTier(Anims.IDLE)
                .addTier(0.17F,                                         Anims.WALK)
                .addConditionalTier(s -> s.sprinting
                        && (s.recentMaxSpeed >= 0.24F || s.onSlime),
                                                                        Anims.RUN)
                .addConditionalTier(s -> s.moving && s.slowedMovement,  Anims.WALK_SLOW));

        // A player who is moving but not swimming still gets SWIM_IDLE through its threshold-0
        // tier, the only speed tier here.
        BY_ENV.put(Environment.WATER, new BasicMovement()
                .addIdleTier(Anims.SWIM_IDLE)
                .addConditionalTier(s -> s.swimming,                    Anims.SWIM));

        // Only climbing faster upward than 0.08 picks CLIMB; descending or holding still gives
        // CLIMB_IDLE.
        BY_ENV.put(Environment.CLIMB, new BasicMovement()
                .addIdleTier(Anims.CLIMB_IDLE)
                .addConditionalTier(s -> s.velocityY > 0.08,
                                                                        Anims.CLIMB));

        BY_ENV.put(Environment.ELYTRA, new BasicMovement()
                .addIdleTier(Anims.GLIDE));

        // Riding clips come from the snapshot's ridingAnims and are null when it is absent, so
        // clipFor can return null for this environment.
        BY_ENV.put(Environment.RIDING, new BasicMovement()
                .addIdleTier(s -> s.ridingAnims == null ? null : s.ridingAnims.idle())
                .addConditionalTier(s -> s.moveLength > 0.02F,
                                    s -> s.ridingAnims == null ? null : s.ridingAnims.moving()));
    }

    private BasicMovementRegistry() {}

    public static BasicMovement forEnvironment(Environment env) {
        return BY_ENV.get(env);
    }
}

/*
 * Holds one BasicMovement per environment, built once in a static block, and hands it out by
 * environment through forEnvironment. Each setup pairs condition tiers, which are tested first in
 * the order added, with speed tiers, where an idle tier at threshold 0 covers both standing still
 * and slow movement.
 */
package com.seldania.smoothplayeranimations.state.movement;

import com.seldania.smoothplayeranimations.state.PlayerSnapshot;
import com.seldania.smoothplayeranimations.state.content.Anims;
import com.seldania.smoothplayeranimations.state.rules.Environment;

import java.util.EnumMap;
import java.util.Map;

/**
 * 五个环境的"移动方案"——纯数据，描述每个环境里的移动动作定义。<br><br>
 *
 * 每个环境各自一份{@link BasicMovement}：<br>
 * 地面：跑步 &gt; 缓移 &gt; 按速度走路 / 待机；<br>
 * 水中：游泳 &gt; 水中待机；<br>
 * 攀爬：向上攀爬 &gt; 攀爬待机；<br>
 * 滑翔：滑翔；<br>
 * 骑乘：由坐骑动画集挑选。
 */
public final class BasicMovementRegistry {

    /**
     * EnumMap keyed by environment; an environment with no entry makes forEnvironment return null.
     */
    private static final Map<Environment, BasicMovement> BY_ENV = new EnumMap<>(Environment.class);

    static {
        // Sprinting at recentMaxSpeed 0.30 picks RUN with rank 2 before the slowed check is tried;
        // an unslowed, non-sprinting move at 0.20 reaches WALK, while one at 0.10 only reaches the
        // idle tier's 0 threshold and gets IDLE.
        BY_ENV.put(Environment.GROUND, new BasicMovement()
                .addIdleTier(Anims.IDLE)
                .addTier(0.17f, Anims.WALK)
                .addConditionalTier(2, s -> s.sprinting && (s.recentMaxSpeed >= 0.24f || s.onSlime), Anims.RUN)
                .addConditionalTier(s -> s.moving && s.slowedMovement, Anims.WALK_SLOW));

        BY_ENV.put(Environment.WATER, new BasicMovement()
                .addIdleTier(Anims.SWIM_IDLE)
                .addConditionalTier(s -> s.swimming, Anims.SWIM));

        BY_ENV.put(Environment.CLIMB, new BasicMovement()
                .addIdleTier(Anims.CLIMB_IDLE)
                .addConditionalTier(s -> s.velocityY > 0.08, Anims.CLIMB));

        BY_ENV.put(Environment.ELYTRA, new BasicMovement()
                .addIdleTier(Anims.GLIDE));

        // rideBusy returns false when ridingAnims is null, so the busy lambda only dereferences it
        // when it is set; the idle lambda guards null itself.
        BY_ENV.put(Environment.RIDING, new BasicMovement()
                .addIdleTier(s -> s.ridingAnims == null ? null
                        : s.ridingAnims.select(false, 0))
                .addConditionalTier(BasicMovementRegistry::rideBusy,
                        s -> s.ridingAnims.select(rideStraight(s), s.boatTurnDir)));
    }

    private BasicMovementRegistry() {
    }

    public static BasicMovement forEnvironment(Environment env) {
        return BY_ENV.get(env);
    }

    /**
     * 坐骑是否在动：划桨类看是否在划桨；其余看水平位移是否超过 0.02。
     */
    private static boolean rideBusy(PlayerSnapshot s) {
        if (s.ridingAnims == null) {
            return false;
        }
        if (s.ridingAnims.paddleSelect()) {
            return s.boatPaddling;
        }
        return s.moveLength > 0.02f;
    }

    /**
     * 是否直行：划桨类看是否没有转向；其余看水平位移是否超过 0.02。
     */
    private static boolean rideStraight(PlayerSnapshot s) {
        if (s.ridingAnims.paddleSelect()) {
            return s.boatTurnDir == 0;
        }
        return s.moveLength > 0.02f;
    }

}

package com.seldania.smoothplayeranimations.state.movement;

import com.seldania.smoothplayeranimations.state.PlayerSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/**
 * 一个"基础移动类"——用配置描述"在这个环境下，按条件选哪个移动动作"。<br>
 * 通过 {@link #select(PlayerSnapshot)} 返回命中 tier 对应的 {@link Selection}
 * （剪辑 + 排名）；直接取剪辑用 {@link #clipFor(PlayerSnapshot)}；{@link #isIdle(PlayerSnapshot)} 判断对应的 tier 是不是待机姿态。<br><br>
 *
 * 两种 tier：<br>
 *   - {@link #addTier(float, Identifier)}：按速度阈值的 tier——取"当前速度已达到的最高 tier"；<br>
 *   - {@link #addConditionalTier(Predicate, Identifier)}：条件 tier，按添加顺序取第一个满足的。<br><br>
 *
 * 优先级逻辑：按条件判断 → 静止时待机 → 取达到的最高速度阈值。
 */
public final class BasicMovement {

    /**
     * 移动 {@link Tier} 选择结果
     * @param clip 被选中的剪辑资源
     * @param rank 命中 {@link Tier} 的排名
     */
    public record Selection(Identifier clip, int rank) {
    }

    /**
     * 描述一个"移动 tier"。<br>
     * <b>速度档（condition 为 null）</b>：在当前速度 {@code recentMaxSpeed} 已达到 threshold 的所有档中，取
     * threshold 最高的那个。<br>
     * <b>条件档（condition 非 null）</b>：按添加顺序取第一个满足 condition 的，总是先于速度档判断。<br>
     * 待机档是 {@code isIdle} 为真的速度档，阈值为 0；不移动时直接命中它。
     */
    public static final class Tier {
        /** 速度档需要的速度阈值 */
        final float threshold;
        /** 条件档需要的判定条件，速度档为 null */
        final Predicate<PlayerSnapshot> condition;
        /** 是否为待机档 */
        final boolean isIdle;
        /**
         * Rank copied into Selection. Idle tiers use 0, plain speed tiers 1, and conditional tiers
         * 1 unless another rank is given.
         */
        final int rank;
        /** 按快照选择剪辑的策略 */
        final Function<PlayerSnapshot, Identifier> clip;

        Tier(float threshold, Predicate<PlayerSnapshot> condition, boolean isIdle,
             int rank, Function<PlayerSnapshot, Identifier> clip) {
            this.threshold = threshold;
            this.condition = condition;
            this.isIdle = isIdle;
            this.rank = rank;
            this.clip = clip;
        }

        public Identifier pick(PlayerSnapshot s) {
            return clip.apply(s);
        }
    }

    // 两串列表分开：调用顺序不耦合；
    // 速度档始终按阈值升序，选中时取已达到的最高档。
    private final List<Tier> speedTiers = new ArrayList<>();
    private final List<Tier> condTiers = new ArrayList<>();

    /**
     * 添加一个速度档，传固定剪辑 id，排名为 1。
     * @param threshold 播出本动作要求的速度阈值
     * @param clip 动作剪辑
     * @return 基础移动选择器自身
     */
    public BasicMovement addTier(float threshold, Identifier clip) {
        speedTiers.add(new Tier(threshold, null, false, 1, s -> clip));
        // Re-sorting after every add keeps speedTiers in ascending threshold order, so the last
        // match in selectTier is the highest threshold reached. List.sort is stable, so equal
        // thresholds keep their add order and the later one wins.
        speedTiers.sort((a, b) -> Float.compare(a.threshold, b.threshold));
        return this;
    }

    /**
     * 添加不会读取快照的待机档（{@code threshold = 0}）。
     * @param clip 动作剪辑
     * @return 基础移动选择器自身
     */
    public BasicMovement addIdleTier(Identifier clip) {
        return addIdleTier(s -> clip);
    }

    /**
     * 添加按快照选择剪辑的待机档（{@code threshold = 0}，排名为 0）。
     * @param clip 动作剪辑
     * @return 基础移动选择器自身
     */
    public BasicMovement addIdleTier(Function<PlayerSnapshot, Identifier> clip) {
        // The idle tier's threshold of 0 sorts it first, so while moving it is also the fallback
        // speed tier. With GROUND's walk at 0.17, a speed of 0.1 selects idle and 0.2 selects
        // walk.
        speedTiers.add(new Tier(0f, null, true, 0, clip));
        speedTiers.sort((a, b) -> Float.compare(a.threshold, b.threshold));
        return this;
    }

    /**
     * 添加一个条件 tier（按添加顺序取第一个满足的），排名为 1。
     * 条件档总是先于待机档和速度档判断。
     * @param condition 动画条件
     * @param clip 动作剪辑
     * @return 基础移动选择器自身
     */
    public BasicMovement addConditionalTier(Predicate<PlayerSnapshot> condition, Identifier clip) {
        return addConditionalTier(1, condition, s -> clip);
    }

    /**
     * 添加指定动画优先级{@code rank}的条件 tier。<br>
     * 不带 rank 的条件{@link Tier tier}默认动画优先级是1。
     * @param rank 动画优先级
     * @param condition 动画条件
     * @param clip 动作剪辑
     * @return 基础移动选择器自身
     */
    public BasicMovement addConditionalTier(int rank, Predicate<PlayerSnapshot> condition, Identifier clip) {
        return addConditionalTier(rank, condition, s -> clip);
    }

    public BasicMovement addConditionalTier(Predicate<PlayerSnapshot> condition,
                                            Function<PlayerSnapshot, Identifier> clip) {
        return addConditionalTier(1, condition, clip);
    }

    public BasicMovement addConditionalTier(int rank, Predicate<PlayerSnapshot> condition,
                                            Function<PlayerSnapshot, Identifier> clip) {
        // Conditional tiers are never sorted, so add order is their priority. Their threshold is
        // unused.
        condTiers.add(new Tier(0f, condition, false, rank, clip));
        return this;
    }

    /**
     * 选择tier：条件档优先，静止时取待机档，否则取已达到的最高速度档
     */
    public Tier selectTier(PlayerSnapshot s) {
        for (Tier t : condTiers) {
            if (t.condition.test(s)) {
                return t;
            }
        }
        // When not moving, the idle tier wins even if a speed tier would match. This returns null
        // if no idle tier was added.
        if (!s.moving) {
            return idleTier();
        }
        Tier best = null;
        for (Tier t : speedTiers) {
            // The >= means a speed exactly at a threshold reaches that tier. If no tier is
            // reached, for example with no speed tiers, this returns null.
            if (s.recentMaxSpeed >= t.threshold) {
                best = t;
            }
        }
        return best;
    }

    /**
     * 获取待机{@link Tier}
     * @return 待机档，没有则返回null
     */
    private Tier idleTier() {
        for (Tier t : speedTiers) {
            // This returns the first idle tier in sorted order. All idle tiers sit at 0, so that
            // is the earliest one added.
            if (t.isIdle) {
                return t;
            }
        }
        return null;
    }

    /**
     * 选择对应剪辑，没选择到返回null
     * @return 剪辑与排名
     */
    public Selection select(PlayerSnapshot s) {
        Tier tier = selectTier(s);
        // pick can itself return null (see RIDING's idle tier), so a non-null Selection may still
        // hold a null clip.
        return tier == null ? null : new Selection(tier.pick(s), tier.rank);
    }

    public Identifier clipFor(PlayerSnapshot s) {
        Selection selection = select(s);
        return selection != null ? selection.clip() : null;
    }

    public boolean isIdle(PlayerSnapshot s) {
        // This runs the whole selection again. A matching conditional tier makes this false even
        // when the player is still.
        Tier t = selectTier(s);
        return t != null && t.isIdle;
    }
}

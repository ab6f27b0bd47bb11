/*
 * Filters a per-tick stream of candidates. A higher-ranked candidate is adopted immediately, while
 * an equal or lower-ranked one must repeat for stableTicks consecutive updates.
 */
package com.seldania.smoothplayeranimations.state;

import java.util.Objects;
import java.util.function.ToIntFunction;

/** 类型无关的候选防抖：提升立即生效，同阶或降阶候选需稳定多个 tick 才采纳。 */
public final class SelectionDebouncer<T> {

    private final ToIntFunction<T> rank;
    private final int stableTicks;
    private T accepted;
    private T pending;
    private int pendingTicks;

    public SelectionDebouncer(ToIntFunction<T> rank, int stableTicks) {
        this.rank = Objects.requireNonNull(rank);
        if (stableTicks < 1) throw new IllegalArgumentException("stableTicks must be positive");
        this.stableTicks = stableTicks;
    }

    public T update(T raw, boolean groupChanged) {
        // A null raw, a group change, or having nothing accepted adopts raw at once, so null also
        // clears the accepted value.
        if (raw == null || groupChanged || accepted == null) {
            return accept(raw);
        }
        // Seeing the accepted value again breaks any pending streak.
        if (raw.equals(accepted)) {
            clearPending();
            return accepted;
        }
        if (rank.applyAsInt(raw) > rank.applyAsInt(accepted)) {
            return accept(raw);
        }
        if (raw.equals(pending)) {
            pendingTicks++;
        } else {
            pending = raw;
            pendingTicks = 1;
        }
        // Example with stableTicks 3: a lower candidate is returned on its third consecutive
        // update; the first two return the old value.
        return pendingTicks >= stableTicks ? accept(raw) : accepted;
    }

    public void reset() {
        accepted = null;
        clearPending();
    }

    private T accept(T value) {
        accepted = value;
        clearPending();
        return value;
    }

    private void clearPending() {
        pending = null;
        pendingTicks = 0;
    }
}

// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.keyframe.Keyframe (not the real one).
package com.zigythebird.playeranimcore.animation.keyframe;

import java.util.List;

/** One value at one time (in ticks). */
public record Keyframe(float tick, float value) {

    /**
     * The value at {@code tick} on a list sorted by time: linear between neighbours, held before the
     * first and after the last keyframe. An empty list gives {@code fallback}.
     */
    public static float sample(List<Keyframe> keys, float tick, float fallback) {
        if (keys.isEmpty()) return fallback;
        Keyframe prev = keys.get(0);
        if (tick <= prev.tick) return prev.value;
        for (int i = 1; i < keys.size(); i++) {
            Keyframe next = keys.get(i);
            if (tick <= next.tick) {
                float span = next.tick - prev.tick;
                float t = span <= 0f ? 1f : (tick - prev.tick) / span;
                return prev.value + (next.value - prev.value) * t;
            }
            prev = next;
        }
        return prev.value;
    }
}

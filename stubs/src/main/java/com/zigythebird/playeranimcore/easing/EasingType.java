// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.easing.EasingType (not the real one).
package com.zigythebird.playeranimcore.easing;

/** Easing curves mapping progress 0..1 to weight 0..1. */
public enum EasingType {
    /** Sine ease in and out: (1 - cos(pi t)) / 2. */
    EASE_IN_OUT_SINE,
    /** Cubic ease out: 1 - (1 - t)^3. */
    EASE_OUT_CUBIC;

    public float apply(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return switch (this) {
            case EASE_IN_OUT_SINE -> (float) ((1 - Math.cos(Math.PI * t)) / 2);
            case EASE_OUT_CUBIC -> 1f - (1f - t) * (1f - t) * (1f - t);
        };
    }
}

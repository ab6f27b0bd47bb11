package com.seldania.smoothplayeranimations.cem;

/** Pure static math helpers for the CEM animations. */
final class CemMath {

    private CemMath() {
    }

    /** Wraps an angle difference into [-180,180]. {@code %} truncates toward zero, so one ± correction suffices. */
    static float wrap180(float d) {
        // Example: 370 gives 10, and -190 stays -190 after % and then becomes 170.
        d %= 360f;
        if (d > 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /**
     * dt-scaled weight ramp: drives {@code w} toward 1 ({@code on}) / 0 ({@code off}) at {@code rate}，keeps 0..1。
     */
    static float ramp(float w, boolean on, float rate, float dt) {
        w += (on ? rate : -rate) * dt;
        // Example: w=0.9, rate=2, dt=0.1 gives 1.1, clamped to 1.
        return w < 0f ? 0f : Math.min(1f, w);
    }
}

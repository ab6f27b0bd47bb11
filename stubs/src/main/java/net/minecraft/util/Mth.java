// Stand-in for Minecraft's net.minecraft.util.Mth (not the real class): the few math helpers used.
package net.minecraft.util;

public final class Mth {
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    /** Angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /** Interpolates from a to b by t along the shorter way round the circle. */
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
}

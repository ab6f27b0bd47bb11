package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;

import java.util.List;

/**
 * Smooths keyframe animations so that motion between keyframes has continuous speed.
 * <p>
 * Channels with more than two keyframes are densely resampled once per tick with Catmull-Rom interpolation and
 * every resampled keyframe uses LINEAR ease; the first and last tick stay the same, so the clip length is unchanged.
 * Channels with at most two keyframes are not resampled; their LINEAR eases are replaced with INOUTSINE.
 */
public final class AnimationSmoothing {
    private AnimationSmoothing() {}

    public static KeyframeAnimation optimize(KeyframeAnimation anim) {
        try {
            // Works on a copy, so the original clip stays unchanged and can be returned as-is by
            // the fallback below.
            KeyframeAnimation.AnimationBuilder b = anim.mutableCopy();
            smoothPart(b.head);
            smoothPart(b.body);
            smoothPart(b.torso);
            smoothPart(b.rightArm);
            smoothPart(b.leftArm);
            smoothPart(b.rightLeg);
            smoothPart(b.leftLeg);
            smoothPart(b.rightItem);
            smoothPart(b.leftItem);
            return b.build();
        } catch (Throwable t) {
            // Smoothing is cosmetic only; on any failure fall back to the unmodified clip instead of throwing.
            SmoothAnim.LOGGER.warn(
                    "[SmoothAnim] interpolation smoothing failed for one clip, keeping original: {}", t.toString());
            return anim;
        }
    }

    private static void smoothPart(KeyframeAnimation.StateCollection sc) {
        if (sc == null) return;
        smoothState(sc.x);
        smoothState(sc.y);
        smoothState(sc.z);
        smoothState(sc.pitch);
        smoothState(sc.yaw);
        smoothState(sc.roll);
        smoothState(sc.bend);
        smoothState(sc.bendDirection);
    }

    private static void smoothState(KeyframeAnimation.StateCollection.State s) {
        if (s == null) return;
        List<KeyframeAnimation.KeyFrame> kfs = s.getKeyFrames();
        int n = kfs.size();
        if (n <= 2) {
            // Too few keys to resample; only soften linear eases.
            for (int i = 0; i < n; i++) {
                if (kfs.get(i).ease == Ease.LINEAR) {
                    s.replaceEase(i, Ease.INOUTSINE);
                }
            }
            return;
        }
        // Ticks and values are copied into arrays so the spline reads fixed data while the
        // keyframe list is cleared and refilled.
        int[] ticks = new int[n];
        float[] vals = new float[n];
        for (int i = 0; i < n; i++) {
            ticks[i] = kfs.get(i).tick;
            vals[i] = kfs.get(i).value;
        }
        int first = ticks[0];
        int last = ticks[n - 1];
        // A span under two ticks has no interior tick to add, so the keys are left unchanged.
        if (last - first < 2) return; // Span too short to resample, skip
        float[] resampled = new float[last - first + 1];
        for (int t = first; t <= last; t++) {
            resampled[t - first] = catmullRom(ticks, vals, t);
        }
        // All ticks are resampled before clearing, so no interpolation reads a half-rebuilt list.
        kfs.clear();
        for (int t = first; t <= last; t++) {
            s.addKeyFrame(t, resampled[t - first], Ease.LINEAR);
        }
    }

    private static float catmullRom(int[] ticks, float[] vals, int t) {
        int n = ticks.length;
        // Clamp i to [0, n-2] so that t == last tick is still interpolated between the last two points (clamped to tail) and does not fall outside the range.
        int i = 0;
        while (i < n - 2 && ticks[i + 1] < t) i++;
        int t0 = ticks[i], t1 = ticks[i + 1];
        // Duplicate ticks give u = 0 instead of a division by zero.
        float u = t1 == t0 ? 0f : (float) (t - t0) / (t1 - t0);
        // Neighbours are clamped at the ends, so the first and last segments reuse the end value
        // as their outer control point.
        float p0 = vals[Math.max(0, i - 1)];
        float p1 = vals[i];
        float p2 = vals[i + 1];
        float p3 = vals[Math.min(n - 1, i + 2)];
        float u2 = u * u, u3 = u2 * u;
        // The curve passes through p1 at u = 0 and p2 at u = 1, so original keyframe values are
        // kept at their ticks.
        return 0.5f * (2f * p1 + (-p0 + p2) * u + (2f * p0 - 5f * p1 + 4f * p2 - p3) * u2 + (-p0 + 3f * p1 - 3f * p2 + p3) * u3);
    }
}

/*
 * Wraps another animation so its output is layered on top of what the bone already holds instead
 * of replacing it. For each bone the delegate is sampled onto a reusable neutral probe, and the
 * probe's offsets from neutral (0 for position, rotation and bend, 1 for scale) are added to the
 * real bone. Bones on the override list instead have their rotation eased toward the sampled value
 * by an ease-out share that grows over attackTicks. Ticking, setup and first-person queries go
 * straight to the delegate.
 */
package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * 叠加包装器：在中性探针上采样委托动画，再按「采样值 − 中性值」累加到骨骼上。
 * override 骨骼的旋转改为按入场份额从原值插值到采样值，位移仍累加。
 */
public final class AdditiveAnimation implements IAnimation {
    private final IAnimation delegate;
    /** 需要按插值覆盖旋转的骨骼名；null 或空表示没有。 */
    private final Set<String> overrideRotBones;
    /** 每骨一只持久参考探针。按帧重置成中性再采样，零分配。 */
    private final Map<String, PlayerAnimBone> probes = new HashMap<>(16);

    /** 入场长度（tick）。0 = 立即满，不用入场。 */
    private final float attackTicks;
    /** 入场起点（纳秒墙钟；首次求入场份额时懒锚定）。 */
    private long startNanos;

    public AdditiveAnimation(IAnimation delegate) { this(delegate, null); }

    /** @param overrideRotBones 需要按插值覆盖旋转的骨骼名；可为 null。 */
    public AdditiveAnimation(IAnimation delegate, Set<String> overrideRotBones) {
        this(delegate, overrideRotBones, 0f);
    }

    /** @param attackTicks 入场长度（tick）；0=不用入场，角度直出。 */
    public AdditiveAnimation(IAnimation delegate, Set<String> overrideRotBones, float attackTicks) {
        this.delegate = delegate;
        this.overrideRotBones = overrideRotBones;
        this.attackTicks = attackTicks;
    }

    /** 取给定骨骼的中性探针（新建或复用后重置）。 */
    private PlayerAnimBone neutralProbe(String name) {
        PlayerAnimBone p = probes.get(name);
        if (p == null) {
            p = new PlayerAnimBone(name);
            probes.put(name, p); // 新建的探针即为中性初值
        } else {
            // 复用前重置为中性
            Bones.posX(p, 0); Bones.posY(p, 0); Bones.posZ(p, 0);
            Bones.rotX(p, 0); Bones.rotY(p, 0); Bones.rotZ(p, 0);
            Bones.scaleX(p, 1); Bones.scaleY(p, 1); Bones.scaleZ(p, 1);
            // Bend is reset too because the additive path adds the sampled bend as a delta from 0.
            Bones.bend(p, 0);
        }
        return p;
    }

    /** 入场的插值份额：三次缓出，0 tick 时恒为 1。 */
    private float attackAlpha() {
        if (attackTicks <= 0f) return 1f;
        long now = System.nanoTime();
        if (startNanos == 0L) startNanos = now;
        // 50,000,000 ns is one 50 ms game tick. With attackTicks 4 and 100 ms elapsed, t = 2 / 4 =
        // 0.5, u = 0.5, and the share is 1 − 0.125 = 0.875; from 200 ms on it stays 1.
        float t = Math.min(1f, ((now - startNanos) / 50_000_000f) / attackTicks);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** 两值之差超过阈值才算不同，滤掉微小的数值噪声。 */
    private static boolean differs(float v, float base) {
        return Math.abs(v - base) > 1e-5f;
    }

    /** override 路径旋转插值：from=原值、to=采样值、按入场份额推进。 */
    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** 骨名是否在 override 列表里；先精确比对，再按去下划线+小写归一比对。 */
    private boolean isOverride(String name) {
        if (overrideRotBones == null || overrideRotBones.isEmpty()) return false;
        if (overrideRotBones.contains(name)) return true;
        // For example, a list entry Right_Arm matches the bone right_arm, since both normalise to
        // rightarm.
        String norm = name.replace("_", "").toLowerCase(Locale.ROOT);
        for (String b : overrideRotBones) {
            if (b.replace("_", "").toLowerCase(Locale.ROOT).equals(norm)) return true;
        }
        return false;
    }

    @Override public boolean isActive() { return delegate.isActive(); }

    @Override
    public void tick(AnimationData tickData) {
        delegate.tick(tickData);
    }

    @Override
    public void setupAnim(AnimationData animationData) { delegate.setupAnim(animationData); }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        // 在中性探针上采样委托动画（动画未写入的轴停在中性）。
        PlayerAnimBone zero = neutralProbe(bone.getName());
        PlayerAnimBone sampled = Bones.transform(delegate, zero);

        float a = attackAlpha();
        if (isOverride(bone.getName())) {
            // 动画写了旋转时，才把旋转从原值插值到采样值。
            if (differs(Bones.rotX(sampled), 0f) || differs(Bones.rotY(sampled), 0f)
                    || differs(Bones.rotZ(sampled), 0f) || differs(Bones.bend(sampled), 0f)) {
                // Each frame lerps from the bone's current value; at share 0.875 a rotX of 0 with
                // sample 1.0 becomes 0.875, and at share 1 it equals the sample.
                Bones.rotX(bone, lerp(Bones.rotX(bone), Bones.rotX(sampled), a));
                Bones.rotY(bone, lerp(Bones.rotY(bone), Bones.rotY(sampled), a));
                Bones.rotZ(bone, lerp(Bones.rotZ(bone), Bones.rotZ(sampled), a));
                Bones.bend(bone, lerp(Bones.bend(bone), Bones.bend(sampled), a));
            }
            // 位移始终累加。
            Bones.posX(bone, Bones.posX(bone) + (Bones.posX(sampled) - 0f));
            Bones.posY(bone, Bones.posY(bone) + (Bones.posY(sampled) - 0f));
            Bones.posZ(bone, Bones.posZ(bone) + (Bones.posZ(sampled) - 0f));
        } else {
        Bones.posX(bone, Bones.posX(bone) + (Bones.posX(sampled) - 0f));
        Bones.posY(bone, Bones.posY(bone) + (Bones.posY(sampled) - 0f));
        Bones.posZ(bone, Bones.posZ(bone) + (Bones.posZ(sampled) - 0f));
        Bones.rotX(bone, Bones.rotX(bone) + (Bones.rotX(sampled) - 0f));
        Bones.rotY(bone, Bones.rotY(bone) + (Bones.rotY(sampled) - 0f));
        Bones.rotZ(bone, Bones.rotZ(bone) + (Bones.rotZ(sampled) - 0f));
        // Scale adds its offset from 1: a bone at 1.1 with sample 1.2 ends at 1.3.
        Bones.scaleX(bone, Bones.scaleX(bone) + (Bones.scaleX(sampled) - 1f));
        Bones.scaleY(bone, Bones.scaleY(bone) + (Bones.scaleY(sampled) - 1f));
        Bones.scaleZ(bone, Bones.scaleZ(bone) + (Bones.scaleZ(sampled) - 1f));
        Bones.bend(bone, Bones.bend(bone) + (Bones.bend(sampled) - 0f));
        } // end of override/累加 二选一
    }

    @Override
    public @NotNull FirstPersonMode getFirstPersonMode() { return delegate.getFirstPersonMode(); }

    @Override
    public @NotNull FirstPersonConfiguration getFirstPersonConfiguration() { return delegate.getFirstPersonConfiguration(); }
}

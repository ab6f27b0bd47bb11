package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.KeyframeStack;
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
 * Applies the pose sampled from a delegate {@link IAnimation} on top of the
 * incoming bone transform as a delta from the neutral pose.
 *
 * <p>Bones listed in the override set instead take their rotation (and bend)
 * from the sampled pose on each axis the source {@link Animation} keys,
 * blended in over the attack duration; their position stays additive.
 */
public final class AdditiveAnimation implements IAnimation {
    private final IAnimation delegate;   // live base sampler
    private final Animation animation; // source clip, used to check which channels are keyed
    /** Bones whose rotation is overridden by the sampled pose instead of added
     *  as a delta. {@code null} or empty = pure delta for everything. */
    private final Set<String> overrideRotBones;
    /** Whether the animation is mirrored; source bones are then looked up
     *  under their mirrored names. */
    private final boolean mirrored;
    /**
     * One probe per bone name, reused every frame to avoid allocating. The map grows by one entry
     * per distinct name.
     */
    private final Map<String, PlayerAnimBone> probes = new HashMap<>(16);
    /** Blend duration for rotation overrides, in ticks. 0 or less snaps in
     *  instantly. */
    private final float attackTicks;
    /**
     * Zero means not started. It is set on the first attackAlpha call, so the blend begins at
     * first sampling rather than at construction, and it is never restarted.
     */
    private long startNanos; // blend origin, time-based

    public AdditiveAnimation(IAnimation delegate, Animation animation,
                             Set<String> overrideRotBones, boolean mirrored,
                             float attackTicks) {
      this.delegate = delegate;
      this.animation = animation;
      this.overrideRotBones = overrideRotBones;
      this.mirrored = mirrored;
      this.attackTicks = attackTicks;
    }

    /** Cached per-bone probe, reset to the neutral pose before reuse. */
    private PlayerAnimBone neutralProbe(String name) {
      PlayerAnimBone b = probes.get(name);
      // A reused probe still holds the previous sample, so it is reset before the delegate writes
      // into it.
      if (b == null) { b = new PlayerAnimBone(name); probes.put(name, b); }
      else Bones.resetNeutral(b);
      return b;
    }

    /** Override blend weight: 0 → 1 cubic ease-out over [attackTicks]
     *  ticks (50 ms each) since {@link #startNanos}. */
    private float attackAlpha() {
      // A zero or negative duration also avoids dividing by zero below.
      if (attackTicks <= 0) return 1f;
      long now = System.nanoTime();
      if (startNanos == 0L) startNanos = now;
      // One tick is 50,000,000 ns. With attackTicks 4 the blend spans 200 ms; at 100 ms, t = 0.5,
      // inv = 0.5 and alpha = 1 − 0.125 = 0.875. The min holds alpha at 1 afterwards.
      float t = Math.min(1f, (now - startNanos) / 50_000_000f / attackTicks);
      float inv = 1f - t;
      return 1f - inv * inv * inv;
    }

    /** The source bone an output bone [name] comes from; for mirrored clips
     *  its mirrored counterpart (see {@link MirrorAnimation}). Null when the
     *  clip has no such bone. */
    private BoneAnimation sourceBone(String name) {
      if (animation == null || name == null) return null;
      // For mirrored clips the output bone's keyframes are stored under the mirrored name.
      String key = mirrored ? MirrorAnimation.mirrorSource(name) : name;
      return animation.getBoneOptional(key).orElse(null);
    }

    private static float lerp(float from, float to, float t) {
      return from + (to - from) * t;
    }

    /** Override membership; falls back to matching names with underscores
     *  removed and case ignored. */
    private boolean isOverride(String name) {
      // With a null or empty set, every bone takes the additive path.
      if (overrideRotBones == null || overrideRotBones.isEmpty()) return false;
      if (overrideRotBones.contains(name)) return true;
      // Lets "right_arm" match "rightArm", since both normalise to "rightarm". Each miss scans the
      // whole set.
      String norm = name.replace("_", "").toLowerCase(Locale.ROOT);
      for (String b : overrideRotBones) {
        if (b.replace("_", "").toLowerCase(Locale.ROOT).equals(norm)) return true;
      }
      return false;
    }

    // --- pure delegation ---
    @Override public boolean isActive() { return delegate.isActive(); }
    @Override public void tick(AnimationData d) { delegate.tick(d); }
    @Override public void setupAnim(AnimationData d) { delegate.setupAnim(d);}
    @Override public @NotNull FirstPersonMode getFirstPersonMode() { return delegate.getFirstPersonMode(); }
    @Override public @NotNull FirstPersonConfiguration getFirstPersonConfiguration() { return delegate.getFirstPersonConfiguration(); }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
      // Sampled into a neutral probe so the result can be read as a delta from the neutral
      // defaults below.
      PlayerAnimBone probe = neutralProbe(bone.getName());
      // Neutral pose is zero position, rotation and bend with unit scale. Each channel adds the
      // sample minus these.
      float defaultPosX = 0f, defaultPosY = 0f, defaultPosZ = 0f;
      float defaultRotX = 0f, defaultRotY = 0f, defaultRotZ = 0f;
      float defaultScaleX = 1f, defaultScaleY = 1f, defaultScaleZ = 1f;
      float defaultBend = 0f;
      PlayerAnimBone sampled = Bones.transform(delegate, probe);
      // Computed for every bone, so the first bone of the first frame starts the blend timer.
      final float a = attackAlpha();
      if (isOverride(bone.getName())) {
        // Rotation and bend move towards the sampled pose on each channel the
        // source keys, blended by the attack weight; position stays additive.
        BoneAnimation source = sourceBone(bone.getName());
        KeyframeStack rot = source == null ? null : source.rotationKeyFrames();
        // Only keyed axes move toward the sample. An unkeyed axis keeps the incoming rotation with
        // no delta added, and scale on override bones is left unchanged. At a = 0 the incoming
        // value stays; at a = 1 the sampled value replaces it.
        if (rot != null) {
          if (!rot.xKeyframes().isEmpty()) Bones.rotX(bone, lerp(Bones.rotX(bone), Bones.rotX(sampled), a));
          if (!rot.yKeyframes().isEmpty()) Bones.rotY(bone, lerp(Bones.rotY(bone), Bones.rotY(sampled), a));
          if (!rot.zKeyframes().isEmpty()) Bones.rotZ(bone, lerp(Bones.rotZ(bone), Bones.rotZ(sampled), a));
        }
        if (source != null && !source.bendKeyFrames().isEmpty()) {
          Bones.bend(bone, lerp(Bones.bend(bone), Bones.bend(sampled), a));
        }
        Bones.posX(bone, Bones.posX(bone) + (Bones.posX(sampled) - defaultPosX));
        Bones.posY(bone, Bones.posY(bone) + (Bones.posY(sampled) - defaultPosY));
        Bones.posZ(bone, Bones.posZ(bone) + (Bones.posZ(sampled) - defaultPosZ));
        return;
      }

      // --- additive (standard delta) path ---
      Bones.posX(bone, Bones.posX(bone) + (Bones.posX(sampled) - defaultPosX));
      Bones.posY(bone, Bones.posY(bone) + (Bones.posY(sampled) - defaultPosY));
      Bones.posZ(bone, Bones.posZ(bone) + (Bones.posZ(sampled) - defaultPosZ));
      Bones.rotX(bone, Bones.rotX(bone) + (Bones.rotX(sampled) - defaultRotX));
      Bones.rotY(bone, Bones.rotY(bone) + (Bones.rotY(sampled) - defaultRotY));
      Bones.rotZ(bone, Bones.rotZ(bone) + (Bones.rotZ(sampled) - defaultRotZ));
      // Scale is added, not multiplied: a sampled 1.2 adds 0.2, so an incoming 1.0 becomes 1.2.
      Bones.scaleX(bone, Bones.scaleX(bone) + (Bones.scaleX(sampled) - defaultScaleX));
      Bones.scaleY(bone, Bones.scaleY(bone) + (Bones.scaleY(sampled) - defaultScaleY));
      Bones.scaleZ(bone, Bones.scaleZ(bone) + (Bones.scaleZ(sampled) - defaultScaleZ));
      Bones.bend(bone, Bones.bend(bone) + (Bones.bend(sampled) - defaultBend));
    }
}

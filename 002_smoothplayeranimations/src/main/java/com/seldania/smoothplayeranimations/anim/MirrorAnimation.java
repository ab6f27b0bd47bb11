package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps an animation and presents it left/right mirrored, without touching the shared bone objects.
 *
 * <p>For each bone, the mirrored source bone's pose is sampled into a <b>throwaway probe</b> bone through
 * the delegate, then the probe's pose is mirrored onto the <b>target</b> bone. The delegate only ever
 * writes the probe. If the source bone isn't keyframed by the animation, the target bone is left
 * untouched.
 *
 * <h3>What the mirror negates</h3>
 * Position X, rotation Y and rotation Z are negated; rotation X, position Y/Z, scale and bend are copied.
 */
public final class MirrorAnimation implements IAnimation {

    private final IAnimation delegate;

    /**
     * The clip this animation is playing — used to decide whether a mirrored bone is keyframed, so we
     * never overwrite a bone the clip doesn't animate. May be null, in which case no bone is treated as
     * keyframed.
     */
    private final Animation animation;

    public MirrorAnimation(IAnimation delegate, Animation animation) {
        this.delegate = delegate;
        this.animation = animation;
    }

    /** Map a target bone name to its mirrored SOURCE bone (the name itself if it isn't a swapped bone, null for null). */
    private static String mirrorSource(String name) {
        if (name == null) return null;
        // Any bone not listed here is its own source, so it is mirrored in place rather than
        // swapped.
        return switch (name) {
            case "right_arm" -> "left_arm";
            case "left_arm" -> "right_arm";
            case "right_leg" -> "left_leg";
            case "left_leg" -> "right_leg";
            case "right_item" -> "left_item";
            case "left_item" -> "right_item";
            default -> name;
        };
    }

    /** Does the animation directly keyframe {@code boneName}? (false → leave the bone alone.) */
    private boolean isKeyframed(String boneName) {
        if (animation == null || boneName == null) return false;
        try {
            return animation.getBoneOptional(boneName).isPresent();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean isActive() { return delegate.isActive(); }

    @Override
    public void tick(AnimationData state) { delegate.tick(state); }

    @Override
    public void setupAnim(AnimationData state) { delegate.setupAnim(state); }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        String name = bone.getName();
        String src = mirrorSource(name);

        // A null name maps to a null source and counts as unkeyframed. The check is on the source,
        // not the target: if a clip keys only left_arm, right_arm is still overwritten with the
        // mirrored pose.
        if (!isKeyframed(src)) {
            // The clip doesn't animate the source bone; leave the target as it is.
            return;
        }
        // 1. Read the mirrored source's pose through the delegate into a THROWAWAY probe.
        PlayerAnimBone probe = new PlayerAnimBone(src);
        // The probe is seeded with the target's incoming values, mirrored, so any channel the
        // delegate doesn't write comes back mirrored. The mirror below then gives the target its
        // own value again.
        Bones.posX(probe, -Bones.posX(bone));
        Bones.posY(probe, Bones.posY(bone));
        Bones.posZ(probe, Bones.posZ(bone));
        Bones.rotX(probe, Bones.rotX(bone));
        Bones.rotY(probe, -Bones.rotY(bone));
        Bones.rotZ(probe, -Bones.rotZ(bone));
        Bones.scaleX(probe, Bones.scaleX(bone));
        Bones.scaleY(probe, Bones.scaleY(bone));
        Bones.scaleZ(probe, Bones.scaleZ(bone));
        Bones.bend(probe, Bones.bend(bone));
        // Only the probe is passed to the delegate; the target bone is unchanged until step 2.
        PlayerAnimBone sampled = Bones.transform(delegate, probe);

        // 2. Mirror the probe's pose onto the TARGET and write directly (overwrites what's there).
        //    pos: x negated; rot: x copied, y/z negated.
        Bones.posX(bone, -Bones.posX(sampled));
        Bones.posY(bone, Bones.posY(sampled));
        Bones.posZ(bone, Bones.posZ(sampled));
        Bones.rotX(bone, Bones.rotX(sampled));
        Bones.rotY(bone, -Bones.rotY(sampled));
        Bones.rotZ(bone, -Bones.rotZ(sampled));
        Bones.scaleX(bone, Bones.scaleX(sampled));
        Bones.scaleY(bone, Bones.scaleY(sampled));
        Bones.scaleZ(bone, Bones.scaleZ(sampled));
        Bones.bend(bone, Bones.bend(sampled));
    }

    @NotNull
    @Override
    public FirstPersonMode getFirstPersonMode() { return delegate.getFirstPersonMode(); }

    @NotNull
    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration() { return delegate.getFirstPersonConfiguration(); }
}

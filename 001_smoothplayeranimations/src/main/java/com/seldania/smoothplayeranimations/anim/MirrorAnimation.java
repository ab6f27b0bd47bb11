package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import org.jetbrains.annotations.NotNull;

/**
 * Mirrors a player animation across the character's left/right axis.
 *
 * <p>For each bone the delegate is sampled on the side-swapped source bone and the result is
 * reflected onto the real bone: X position, Y and Z rotation are negated; the rest is copied.
 * Only bones whose source is keyframed in the wrapped animation are written.</p>
 */
public final class MirrorAnimation implements IAnimation {

    private final IAnimation delegate;
    // The wrapped source Animation, for the per-bone keyframed check. Null means no bone is written.
    private final Animation animation;

    public MirrorAnimation(IAnimation delegate, Animation animation) {
        this.delegate = delegate;
        this.animation = animation;
    }

    /** The side-swapped bone name for arms, legs and items; other names map to themselves, null to null. */
    static String mirrorSource(String name) {
        // The mapping is its own inverse: applying it twice returns the original name.
        if (name == null) return null;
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

    /** True iff the (swapped) source bone itself has keyframe data in the wrapped animation. */
    private boolean isKeyframed(String boneName) {
        if (animation == null || boneName == null) return false;
        try {
            return animation.getBoneOptional(boneName).isPresent();
        } catch (Throwable e) {
            return false;
        }
    }

    @Override public boolean isActive() { return delegate.isActive(); }

    @Override
    public void tick(AnimationData state) {
        delegate.tick(state);
    }

    @Override public void setupAnim(AnimationData state) { delegate.setupAnim(state); }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        String name = bone.getName();
        String src = mirrorSource(name);
        // The test uses the source name. For example, left_arm is written only when right_arm is
        // keyframed.
        if (!isKeyframed(src)) return; // non-keyframed source: leave the bone untouched
        // Sample the source: copy this bone's transform, mirrored, onto a scratch bone carrying the
        // source name, then run it through the delegate. A channel the clip does not key comes
        // back mirrored and is reflected back to the bone's own value below.
        PlayerAnimBone probe = new PlayerAnimBone(src);
        Bones.copyTransform(bone, probe);
        Bones.posX(probe, -Bones.posX(bone));
        Bones.rotY(probe, -Bones.rotY(bone));
        Bones.rotZ(probe, -Bones.rotZ(bone));
        PlayerAnimBone out = Bones.transform(delegate, probe);

        // Reflect across the left/right plane.
        Bones.posX(bone, -Bones.posX(out));
        Bones.posY(bone, Bones.posY(out));
        Bones.posZ(bone, Bones.posZ(out));
        Bones.rotX(bone, Bones.rotX(out));
        Bones.rotY(bone, -Bones.rotY(out));
        Bones.rotZ(bone, -Bones.rotZ(out));
        Bones.scaleX(bone, Bones.scaleX(out));
        Bones.scaleY(bone, Bones.scaleY(out));
        Bones.scaleZ(bone, Bones.scaleZ(out));
        Bones.bend(bone, Bones.bend(out));
    }

    @Override @NotNull public FirstPersonMode getFirstPersonMode() { return delegate.getFirstPersonMode(); }
    @Override @NotNull public FirstPersonConfiguration getFirstPersonConfiguration() { return delegate.getFirstPersonConfiguration(); }
}

// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.Animation (not the real one).
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;

import java.util.Map;
import java.util.Optional;

/**
 * A keyframe clip: {@code length} in ticks, how it loops, and per bone name its keyframes.
 * {@code boneAnimations} is mutable.
 */
public record Animation(float length, LoopType loopType, Map<String, BoneAnimation> boneAnimations,
                        ExtraAnimationData data) {

    public enum LoopType {
        PLAY_ONCE, LOOP, HOLD_ON_LAST_FRAME
    }

    public Optional<BoneAnimation> getBoneOptional(String name) {
        return Optional.ofNullable(boneAnimations.get(name));
    }

    /** The id given by the loader ({@code data().get("name")}), or null. */
    public String name() {
        Object n = data == null ? null : data.get("name");
        return n == null ? null : n.toString();
    }
}

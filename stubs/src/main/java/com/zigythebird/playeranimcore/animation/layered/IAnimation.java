// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.layered.IAnimation (not the real one).
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import org.jetbrains.annotations.NotNull;

/**
 * One animation layer: ticked each client tick, set up each frame, then asked to pose each bone
 * (it writes into the bone it is given, which holds the pose of the layers below).
 */
public interface IAnimation {
    boolean isActive();

    default void tick(AnimationData data) {}

    default void setupAnim(AnimationData data) {}

    void get3DTransform(@NotNull PlayerAnimBone bone);

    default @NotNull FirstPersonMode getFirstPersonMode() {
        return FirstPersonMode.NONE;
    }

    default @NotNull FirstPersonConfiguration getFirstPersonConfiguration() {
        return new FirstPersonConfiguration();
    }
}

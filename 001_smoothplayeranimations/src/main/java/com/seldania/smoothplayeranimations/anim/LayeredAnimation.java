/*
 * Combines two IAnimation layers into one. tick and setupAnim are forwarded to the first layer and
 * then the second. Each bone is passed through the first layer and then the second, so the second
 * layer acts on top of what the first wrote. The pair counts as active while either layer is
 * active. Null layers are rejected in the constructor.
 */
package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Composes two animations into one layer. Tick/setup are delegated to both layers; a bone
 * transform is applied by the first layer, then the second. Active while either layer is active.
 */
public final class LayeredAnimation implements IAnimation {
    private final IAnimation first;
    private final IAnimation second;

    public LayeredAnimation(IAnimation first, IAnimation second) {
        this.first = Objects.requireNonNull(first, "first");
        this.second = Objects.requireNonNull(second, "second");
    }

    @Override public boolean isActive() { return first.isActive() || second.isActive(); }

    @Override public void tick(AnimationData data) {
        first.tick(data);
        second.tick(data);
    }

    @Override public void setupAnim(AnimationData data) {
        first.setupAnim(data);
        second.setupAnim(data);
    }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        // The same bone object goes to both calls, so whatever the first layer leaves in it
        // becomes the input to the second.
        Bones.transform(first, bone);
        Bones.transform(second, bone);
    }

    @Override @NotNull
    public FirstPersonMode getFirstPersonMode() {
        FirstPersonMode mode = first.getFirstPersonMode();
        // The first layer's mode wins unless it is NONE. In that case the second layer's mode is
        // returned, which may itself be NONE.
        return mode != FirstPersonMode.NONE ? mode : second.getFirstPersonMode();
    }

    @Override @NotNull
    public FirstPersonConfiguration getFirstPersonConfiguration() {
        // The configuration always comes from the first layer, even when the mode came from the
        // second.
        return first.getFirstPersonConfiguration();
    }
}

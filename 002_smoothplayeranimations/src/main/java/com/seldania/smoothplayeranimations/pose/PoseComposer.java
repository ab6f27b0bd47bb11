/*
 * Acts as one animation layer running pose contributors kept sorted by order. tick forwards each
 * game tick to all of them, setupAnim stores the frame data, and get3DTransform seeds the builder
 * with the bone so each active contributor adds onto it in ascending order. The layer is active
 * while any contributor is, and setupAnim must come first since contributors read the stored data.
 */
package com.seldania.smoothplayeranimations.pose;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PoseComposer implements IAnimation {

    private final List<PoseContributor> contributors = new ArrayList<>();
    private final PoseBuilder builder = new PoseBuilder();
    private AnimationData frameData;

    public PoseComposer add(PoseContributor c) {
        this.contributors.add(c);
        // Sorting after each insert keeps lower orders first, so lean (100) applies before jelly
        // (200); equal orders keep insertion order because List.sort is stable.
        this.contributors.sort(Comparator.comparingInt(PoseContributor::order));
        return this;
    }

    @Override
    public boolean isActive() {
        for (PoseContributor c : contributors) {
            if (c.isActive()) return true;
        }
        return false;
    }

    @Override
    public void tick(AnimationData data) {
        for (PoseContributor c : contributors) {
            c.tick(data);
        }
    }

    @Override
    public void setupAnim(AnimationData data) {
        this.frameData = data;
    }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        builder.begin(bone);
        for (PoseContributor c : contributors) {
            if (c.isActive()) c.contribute(builder, frameData);
        }
    }

    @Override
    @NotNull
    public FirstPersonMode getFirstPersonMode() {
        return FirstPersonMode.NONE;
    }

    @Override
    @NotNull
    public FirstPersonConfiguration getFirstPersonConfiguration() {
        return new FirstPersonConfiguration();
    }
}

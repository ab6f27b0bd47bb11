/*
 * Plugs into the pose composer with an optional tick, a per-bone contribution, an on-by-default
 * active flag and an order key.
 */
package com.seldania.smoothplayeranimations.pose;

import com.zigythebird.playeranimcore.animation.AnimationData;

public interface PoseContributor {

    default void tick(AnimationData data) {}

    void contribute(PoseBuilder builder, AnimationData data);

    default boolean isActive() {
        return true;
    }

    int order();
}

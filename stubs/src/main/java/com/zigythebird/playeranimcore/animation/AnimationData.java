// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.AnimationData (not the real one).
package com.zigythebird.playeranimcore.animation;

/** Per-tick / per-frame input handed to the layers. */
public class AnimationData {
    private final float partialTick;

    public AnimationData(float velocity, float partialTick, boolean firstPersonPass) {
        this.partialTick = partialTick;
    }

    public float getPartialTick() {
        return partialTick;
    }
}

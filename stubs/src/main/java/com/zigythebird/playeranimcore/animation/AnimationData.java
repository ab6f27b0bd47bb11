// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.AnimationData (not the real one).
package com.zigythebird.playeranimcore.animation;

/** Per-tick / per-frame input handed to the layers. */
public class AnimationData {
    private final float velocity;
    private final float partialTick;
    private final boolean firstPersonPass;

    public AnimationData(float velocity, float partialTick, boolean firstPersonPass) {
        this.velocity = velocity;
        this.partialTick = partialTick;
        this.firstPersonPass = firstPersonPass;
    }

    public float getVelocity() {
        return velocity;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public boolean isFirstPersonPass() {
        return firstPersonPass;
    }
}

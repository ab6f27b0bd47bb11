// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier (not the real one).
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.easing.EasingType;

/** A cross-fade of a given length in ticks; {@link #weight} maps progress 0..1 to the new pose's weight. */
public abstract class AbstractFadeModifier {
    private final int length;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public abstract float weight(float progress);

    public static AbstractFadeModifier standardFadeIn(int ticks, EasingType easing) {
        return new AbstractFadeModifier(ticks) {
            @Override
            public float weight(float progress) {
                return easing.apply(progress);
            }
        };
    }
}

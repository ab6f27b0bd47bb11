// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.RawAnimation (not the real one).
package com.zigythebird.playeranimcore.animation;

import java.util.ArrayList;
import java.util.List;

/** A sequence of clips to play one after another, each with its loop type. */
public final class RawAnimation {
    public record Stage(Animation animation, Animation.LoopType loopType) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation then(Animation animation, Animation.LoopType loopType) {
        stages.add(new Stage(animation, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }
}

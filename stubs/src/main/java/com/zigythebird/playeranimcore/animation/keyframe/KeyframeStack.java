// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.keyframe.KeyframeStack (not the real one).
package com.zigythebird.playeranimcore.animation.keyframe;

import java.util.List;

/** Keyframes of one channel (rotation, position or scale), per axis; an empty axis is not keyed. */
public record KeyframeStack(List<Keyframe> xKeyframes, List<Keyframe> yKeyframes, List<Keyframe> zKeyframes) {
}

// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation (not the real one).
package com.zigythebird.playeranimcore.animation.keyframe;

import java.util.List;

/** One bone's keyframes: rotation (radians), position, scale, and bend. */
public record BoneAnimation(KeyframeStack rotationKeyFrames, KeyframeStack positionKeyFrames,
                            KeyframeStack scaleKeyFrames, List<Keyframe> bendKeyFrames) {
}

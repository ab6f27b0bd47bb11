// Stand-in for PlayerAnimationLib's com.zigythebird.playeranim.animation.PlayerAnimationController (not the real one).
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.RawAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.Keyframe;
import com.zigythebird.playeranimcore.animation.keyframe.KeyframeStack;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.ModifierLayer;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.List;
import java.util.function.Consumer;

import org.joml.Vector3f;
import org.jetbrains.annotations.NotNull;

import net.minecraft.world.entity.player.Player;

/**
 * Plays a triggered {@link RawAnimation}: its stages in order, each advanced one tick per
 * {@link #tick}. PLAY_ONCE moves on (or stops) after the clip's length, LOOP wraps, HOLD_ON_LAST_FRAME
 * stays on the end. A bone the clip has gets, on each keyed axis, the keyframe value at the current
 * tick plus partial tick (linear between keyframes); it replaces the incoming value. Unkeyed axes and
 * bones the clip lacks are left as they come.
 */
public class PlayerAnimationController implements IAnimation {

    /** Asked each tick; STOP ends the playback. The setter triggers another animation. */
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, AnimationData data, Consumer<RawAnimation> setter);
    }

    private final AnimationStateHandler handler;
    private List<RawAnimation.Stage> stages = List.of();
    private int stage;
    private float tick;
    private float partialTick;
    private boolean running;

    public PlayerAnimationController(Player player, AnimationStateHandler handler) {
        this.handler = handler;
    }

    public void triggerAnimation(RawAnimation raw) {
        stages = raw.getAnimationStages();
        stage = 0;
        tick = 0f;
        running = !stages.isEmpty();
        String name = running ? stages.get(0).animation().name() : null;
        ModifierLayer.noteTriggered(name != null ? name : "unnamed");
    }

    /** The clip playing now, or null. */
    public Animation getCurrentAnimation() {
        return running ? stages.get(stage).animation() : null;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public void tick(AnimationData data) {
        if (!running) return;
        if (handler.handle(this, data, this::triggerAnimation) == PlayState.STOP) {
            running = false;
            return;
        }
        if (!running) return;
        tick++;
        RawAnimation.Stage s = stages.get(stage);
        float len = s.animation().length();
        if (s.loopType() == Animation.LoopType.PLAY_ONCE && tick >= len) {
            if (stage + 1 < stages.size()) {
                stage++;
                tick = 0f;
            } else {
                running = false;
            }
        } else if (s.loopType() == Animation.LoopType.LOOP && len > 0f && tick >= len) {
            tick -= len;
        }
    }

    @Override
    public void setupAnim(AnimationData data) {
        partialTick = data.getPartialTick();
    }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        if (!running) return;
        RawAnimation.Stage s = stages.get(stage);
        BoneAnimation b = s.animation().getBoneOptional(bone.getName()).orElse(null);
        if (b == null) return;
        float len = s.animation().length();
        float t = tick + partialTick;
        t = s.loopType() == Animation.LoopType.LOOP && len > 0f ? t % len : Math.min(t, len);
        apply(b.rotationKeyFrames(), t, bone.rotation);
        apply(b.positionKeyFrames(), t, bone.position);
        apply(b.scaleKeyFrames(), t, bone.scale);
        bone.bend = Keyframe.sample(b.bendKeyFrames(), t, bone.bend);
    }

    private static void apply(KeyframeStack stack, float t, Vector3f v) {
        if (stack == null) return;
        v.x = Keyframe.sample(stack.xKeyframes(), t, v.x);
        v.y = Keyframe.sample(stack.yKeyframes(), t, v.y);
        v.z = Keyframe.sample(stack.zKeyframes(), t, v.z);
    }
}

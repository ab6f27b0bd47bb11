/*
 * Poses both arms for a short, self-timed swap gesture: on each bone query the arms get mirrored
 * rotations scaled by a half-sine of the time since construction. setupAnim must run before the
 * transform query, because it stores the partial tick that the envelope reads.
 */
package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.Locale;

import net.minecraft.client.player.AbstractClientPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Swap-hands gesture: both arms tilt and turn inward toward the chest and back over
 * {@link #LENGTH_TICKS} ticks, following a half-sine envelope.
 */
public final class SwapHandsAnimation implements IAnimation {
    public static final int LENGTH_TICKS = 7;

    private final AbstractClientPlayer player;
    private final int startTick;
    private float partial;

    public SwapHandsAnimation(AbstractClientPlayer player) {
        this.player = player;
        this.startTick = player.tickCount;
    }

    /**
     * Always reports active; once the envelope drops to zero after LENGTH_TICKS, the arms simply
     * get zero offsets.
     */
    @Override public boolean isActive() { return true; }
    @Override public void tick(AnimationData state) { }

    @Override
    public void setupAnim(AnimationData state) {
        this.partial = state.getPartialTick();
    }

    @Override public void get3DTransform(@NotNull PlayerAnimBone bone) {
        apply(bone);
    }

    private void apply(PlayerAnimBone bone) {
        // Normalize so both "right_arm" and "rightArm" style bone names match.
        String n = bone.getName().replace("_", "").toLowerCase(Locale.ROOT);
        boolean right = n.equals("rightarm");
        boolean left = n.equals("leftarm");
        if (!right && !left) {
            return;
        }

        float env = envelope(partial);
        // Both arms tilt toward the chest and turn inward, mirrored per side.
        Bones.rotX(bone, -0.15f * env);
        Bones.rotY(bone, (right ? -0.08f : 0.08f) * env);
        // At full envelope the right arm gets -0.38 on Z and the left +0.38, while the X tilt is
        // the same for both.
        Bones.rotZ(bone, (right ? -0.38f : 0.38f) * env);
        Bones.bend(bone, 0.0f);
    }

    private float envelope(float partial) {
        // Elapsed ticks plus the frame's partial tick; for example, 3 ticks after start with
        // partial 0.5 gives t = 3.5, p = 0.5 and sin(π/2) = 1, the full pose.
        float t = (player.tickCount - startTick) + partial;
        float p = t / LENGTH_TICKS;
        // Outside 0 < p < 1 the pose is neutral, which covers the first frame and every frame from
        // 7 ticks on.
        if (p <= 0.0f || p >= 1.0f) {
            return 0.0f;
        }
        return (float) Math.sin(p * Math.PI);
    }

    @Override @NotNull public FirstPersonMode getFirstPersonMode() { return FirstPersonMode.NONE; }
    @Override @NotNull public FirstPersonConfiguration getFirstPersonConfiguration() { return new FirstPersonConfiguration(); }
}

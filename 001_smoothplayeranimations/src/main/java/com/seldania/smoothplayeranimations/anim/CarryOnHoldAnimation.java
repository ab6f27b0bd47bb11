package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.client.player.AbstractClientPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Layered overlay that poses the arms from {@link CarryOnCompat}; all other bones are left to
 * whatever is layered under it.
 */
public final class CarryOnHoldAnimation implements IAnimation {

    private final AbstractClientPlayer player;

    /**
     * The player is fixed per instance and is the key into CarryOnCompat's per-tick cache.
     */
    public CarryOnHoldAnimation(AbstractClientPlayer player) {
        this.player = player;
    }

    // Stay active so get3DTransform always runs; CarryOnCompat.applyHold self-gates (only touches
    // arms, only while Carry On reports they're held).
    @Override public boolean isActive() { return true; }

    // Pure arm pose — no per-tick state.
    @Override public void tick(AnimationData state) {}

    @Override public void setupAnim(AnimationData state) {}

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        // The result is ignored; bones it does not write keep the values from the layers below.
        CarryOnCompat.applyHold(player, bone);
    }

    /**
     * NONE lets LayeredAnimation fall through to the other layer's first-person mode.
     */
    @Override @NotNull
    public FirstPersonMode getFirstPersonMode() { return FirstPersonMode.NONE; }

    @Override @NotNull
    public FirstPersonConfiguration getFirstPersonConfiguration() {
        return new FirstPersonConfiguration();
    }
}

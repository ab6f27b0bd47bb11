/*
 * Tilts the body bone sideways while the player turns on the ground. Each game tick it measures
 * the yaw change, maps it to a clamped target lean and eases the current lean toward it. It keeps
 * the last two values so contribute can interpolate a roll by partial tick. tick must run once per
 * game tick before contribute.
 */
package com.seldania.smoothplayeranimations.pose;

import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.zigythebird.playeranimcore.animation.AnimationData;

import java.util.function.BooleanSupplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

public final class LeanContributor implements PoseContributor {

    public static final int ORDER = 100;

    private final AbstractClientPlayer player;
    private final BooleanSupplier suppressed;

    private float prevYaw;
    private boolean hasPrev;
    private float currentLean;  // degrees
    private float leanPrev;
    private float leanCurr;
    private int lastProcessedTick = Integer.MIN_VALUE;

    private static final float YAW_TO_LEAN = 0.5f;
    private static final float SMOOTH = 0.25f;

    public LeanContributor(AbstractClientPlayer player, BooleanSupplier suppressed) {
        this.player = player;
        this.suppressed = suppressed;
    }

    @Override
    public void tick(AnimationData data) {
        // The lean layer is ticked by its layer and by the mod each game tick; a second call in the
        // same tick would read no turn, so only the first one steps.
        if (lastProcessedTick == player.tickCount) return;
        lastProcessedTick = player.tickCount;
        if (suppressed.getAsBoolean()) {
            reset();
            return;
        }
        float yaw = player.getYRot();
        if (!hasPrev) {
            prevYaw = yaw;
            hasPrev = true;
        }
        // The wrap keeps the turn within -180 to 180, so yaw going from 179 to -179 reads as +2
        // degrees, not -358.
        float dYaw = yaw - prevYaw;
        while (dYaw > 180f) dYaw -= 360f;
        while (dYaw < -180f) dYaw += 360f;
        prevYaw = yaw;

        var cfg = SmoothAnimConfig.get();
        boolean enabled = cfg.enabled && cfg.procedural.bodyLean;
        float maxLean = cfg.procedural.bodyLeanDegrees;

        float target = 0f;
        if (enabled && isMovingHorizontally() && player.onGround()) {
            // A yaw increase of 10 degrees in a tick gives a target of -5 degrees, bounded by the
            // configured maximum; standing, airborne or disabled states target zero so the lean
            // relaxes.
            target = clamp(-dYaw * YAW_TO_LEAN, -maxLean, maxLean);
        }

        // Closes a quarter of the remaining gap each tick: from 0 toward -5 it reads -1.25, then
        // about -2.19.
        currentLean += (target - currentLean) * SMOOTH;

        leanPrev = leanCurr;
        leanCurr = currentLean;
    }

    @Override
    public void contribute(PoseBuilder builder, AnimationData data) {
        if (suppressed.getAsBoolean()) return;
        if ("body".equals(builder.boneName())) {
            float lean = leanPrev + (leanCurr - leanPrev) * data.getPartialTick();
            // The lean is kept in degrees, but the bone takes radians.
            float roll = (float) Math.toRadians(lean);
            builder.add(BoneOffset.additive().rot(0f, 0f, roll));
        }
    }

    private void reset() {
        currentLean = leanCurr = leanPrev = 0f;
        hasPrev = false;
    }

    @Override
    public boolean isActive() {
        var cfg = SmoothAnimConfig.get();
        return cfg.enabled && cfg.procedural.bodyLean;
    }

    @Override
    public int order() {
        return ORDER;
    }

    private boolean isMovingHorizontally() {
        Vec3 v = player.getDeltaMovement();
        return v.x * v.x + v.z * v.z > 0.0004; // > 0.02 m/tick horizontally
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}

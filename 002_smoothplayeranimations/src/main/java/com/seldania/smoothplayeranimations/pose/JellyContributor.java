/*
 * Produces a landing squash on the body bone. Each game tick it tracks the player's height and
 * ground state, and when a fall ends above a threshold it kicks a damped spring. The spring value
 * is interpolated between ticks and written as added Y scale, with half the opposite change on X
 * and Z. tick must run once per game tick before contribute, and a suppressed or disabled state
 * clears the spring and the stored history.
 */
package com.seldania.smoothplayeranimations.pose;

import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.zigythebird.playeranimcore.animation.AnimationData;

import java.util.function.BooleanSupplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

public final class JellyContributor implements PoseContributor {

    public static final int ORDER = 200;

    private static final float SQUASH_OMEGA = 0.62f;
    private static final float SQUASH_ZETA = 0.42f;
    private static final float SQUASH_GAIN = 0.3f;
    private static final float MIN_IMPACT = 0.15f;
    private static final float SQUASH_CLAMP = 0.3f;

    private final AbstractClientPlayer player;
    private final BooleanSupplier suppressed;

    private final Spring squash = new Spring(SQUASH_OMEGA, SQUASH_ZETA);

    private float sqPrev, sqCurr;
    private boolean hasPrev;

    private double prevY;
    private double prevVY;
    private boolean prevOnGround = true;
    private int lastProcessedTick = Integer.MIN_VALUE;

    public JellyContributor(AbstractClientPlayer player, BooleanSupplier suppressed) {
        this.player = player;
        this.suppressed = suppressed;
    }

    @Override
    public boolean isActive() {
        var cfg = SmoothAnimConfig.get();
        return cfg.enabled && cfg.procedural.bodyJelly;
    }

    @Override
    public void tick(AnimationData data) {
        // The lean layer is ticked by its layer and by the mod each game tick; a second call in the
        // same tick would read zero speed and miss every landing, so only the first one steps.
        if (lastProcessedTick == player.tickCount) return;
        lastProcessedTick = player.tickCount;
        if (suppressed.getAsBoolean() || !isActive()) {
            reset();
            return;
        }
        Vec3 pos = player.position();
        boolean onGround = player.onGround();

        // The first tick after a reset only records history, so a stale height cannot be read as a
        // fall.
        if (!hasPrev) {
            prevY = pos.y;
            prevVY = 0.0;
            prevOnGround = onGround;
            hasPrev = true;
            return;
        }

        double vy = pos.y - prevY; // per-tick approximation; fine for spring scaling

        // Impact detection: we were falling last tick, now on ground.
        if (onGround && !prevOnGround) {
            // prevVY is last tick's height change, so a drop of 0.5 blocks in the tick before
            // touchdown gives impact 0.5, above MIN_IMPACT, and an impulse of -0.15 on the spring;
            // upward or small steps add nothing.
            float impact = (float) Math.max(0.0, -prevVY);
            if (impact > MIN_IMPACT) {
                // Landing compresses Y and bulges XZ (volume preservation).
                squash.addImpulse(-impact * SQUASH_GAIN);
            }
        }

        squash.tick();
        sqPrev = sqCurr;
        sqCurr = squash.value();

        prevY = pos.y;
        prevVY = vy;
        prevOnGround = onGround;
    }

    @Override
    public void contribute(PoseBuilder builder, AnimationData data) {
        if (suppressed.getAsBoolean()) return;
        if (!"body".equals(builder.boneName())) return;

        float strength = SmoothAnimConfig.get().procedural.bodyJellyStrength / 100f;
        if (strength <= 0f) return;

        float t = data.getPartialTick();
        // Blends the last two spring values by partial tick, scales by the configured percentage
        // and limits the result to plus or minus 0.3, so a hard landing cannot flatten the body.
        float sq = clamp(lerp(sqPrev, sqCurr, t) * strength, -SQUASH_CLAMP, SQUASH_CLAMP);

        BoneOffset off = BoneOffset.additive();
        off.scaleY = sq;
        // Half the Y change goes out on each of X and Z: sq of -0.2 gives Y -0.2 and X and Z +0.1
        // each.
        off.scaleX = -sq * 0.5f;
        off.scaleZ = -sq * 0.5f;
        builder.add(off);
    }

    @Override
    public int order() {
        return ORDER;
    }

    private void reset() {
        squash.reset();
        sqCurr = sqPrev = 0f;
        hasPrev = false;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}

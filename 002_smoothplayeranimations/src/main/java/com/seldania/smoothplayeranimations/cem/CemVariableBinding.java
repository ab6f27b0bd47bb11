/*
 * Reads one client player's state each frame and writes it into an EvalContext as named floats for
 * CEM expressions, with booleans stored as 1 or 0. Positions and angles are interpolated between
 * the previous and current tick using tickDelta, through the small lerp, clamp and wrapDeg
 * helpers. Pause state, open screen and camera entity come from the shared Minecraft instance.
 * renderPartialTick supplies a game-time partial tick that callers can pass in as tickDelta.
 */
package com.seldania.smoothplayeranimations.cem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec2;

/**
 * Binds the player-state variables used by CEM expressions into an {@link EvalContext}.
 */
public final class CemVariableBinding {
    private CemVariableBinding() {}

    /**
     * Every call sets each variable again through ctx.set, so values from the previous frame are
     * replaced; frameTime and frameCounter are passed through unchanged.
     */
    public static void apply(EvalContext ctx, AbstractClientPlayer player,
                             float tickDelta, float frameTime, int frameCounter) {
        // --- animation ---
        float limbSwing = player.walkAnimation.position(tickDelta);
        // Capping the speed at 1 keeps limb_speed usable as a weight in the range 0 to 1.
        float limbSpeed = Math.min(1.0f, player.walkAnimation.speed(tickDelta));
        ctx.set("limb_swing", limbSwing);
        ctx.set("limb_speed", limbSpeed);
        // Scaled limb swing, phase-shifted by a quarter turn.
        ctx.set("var.ls", limbSwing * 0.58f + 1.5707964f);
        ctx.set("age", player.tickCount + tickDelta);
        ctx.set("frame_time", frameTime);
        ctx.set("frame_counter", frameCounter);
        ctx.set("is_paused", Minecraft.getInstance().isPaused() ? 1.0f : 0.0f);

        // --- movement-state ---
        ctx.set("is_on_ground", player.onGround() ? 1.0f : 0.0f);
        ctx.set("is_in_water", player.isInWater() ? 1.0f : 0.0f);
        ctx.set("is_in_lava", player.isInLava() ? 1.0f : 0.0f);
        ctx.set("is_sprinting", player.isSprinting() ? 1.0f : 0.0f);
        ctx.set("is_sneaking", player.isShiftKeyDown() ? 1.0f : 0.0f);
        ctx.set("is_swimming", player.isSwimming() ? 1.0f : 0.0f);
        ctx.set("is_crawling", player.isVisuallyCrawling() ? 1.0f : 0.0f);
        ctx.set("is_climbing", player.onClimbable() ? 1.0f : 0.0f);
        ctx.set("is_using_item", player.isUsingItem() ? 1.0f : 0.0f);
        ctx.set("is_blocking", player.isBlocking() ? 1.0f : 0.0f);
        ctx.set("is_gliding", player.isFallFlying() ? 1.0f : 0.0f);
        ctx.set("is_riding", player.isPassenger() ? 1.0f : 0.0f);

        // --- misc ---
        ctx.set("is_hurt", player.hurtTime > 0 ? 1.0f : 0.0f);
        ctx.set("hurt_time", player.hurtTime);
        ctx.set("is_in_gui", Minecraft.getInstance().screen != null ? 1.0f : 0.0f);
        // Masking the UUID hash to its low 16 bits gives a fixed, non-negative id per player in
        // the range 0 to 65535.
        ctx.set("id", player.getUUID().hashCode() & 0xFFFF);
        Entity cam = Minecraft.getInstance().getCameraEntity();
        // With no camera entity the distance falls back to 0 instead of failing.
        if (cam == null) {
            ctx.set("distance", 0.0f);
        } else {
            double dx = cam.getX() - player.getX();
            double dy = cam.getY() - player.getY();
            double dz = cam.getZ() - player.getZ();
            ctx.set("distance", (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        ctx.set("nbt:abilities.flying", player.getAbilities().flying ? 1.0f : 0.0f);

        // --- physics (temporal, read live) ---
        boolean jumping = player instanceof LocalPlayer local && local.input.keyPresses.jump();
        ctx.set("is_jumping", jumping ? 1.0f : 0.0f);
        // Interpolated Y position.
        ctx.set("pos_y", (float) (player.yo + (player.getY() - player.yo) * tickDelta));
        // velY is the raw one-tick Y step with no interpolation. For example, a step of -0.3 while
        // airborne gives is_falling 1 and vs_ltd 0.3, while a rising step gives vs_ltd 0.
        float velY = (float) (player.getY() - player.yo);
        ctx.set("is_falling", !player.onGround() && velY < 0.0f ? 1.0f : 0.0f);
        ctx.set("vs_ltd", Math.max(0.0f, -velY));

        // Gives 2 when the head is under water, 1 when in water but not submerged, and 0
        // otherwise.
        ctx.set("fluid_depth_up",
                player.isUnderWater() ? 2.0f : player.isInWater() ? 1.0f : 0.0f);

        // --- movement input ---
        float moveFwd;
        float moveStrafe;
        if (player instanceof LocalPlayer local) {
            Vec2 mv = local.input.getMoveVector();
            moveFwd = mv.y;     // forward is +y
            moveStrafe = mv.x;
        } else {
            // Remote players lack an Input: project this tick's world-space horizontal velocity
            // onto the body basis → forward/backward speed and strafe (sign = direction).
            double vx = player.getX() - player.xo;
            double vz = player.getZ() - player.zo;
            double sp = Math.sqrt(vx * vx + vz * vz);
            // The speed threshold avoids dividing by a near-zero length, so a player standing
            // still reports 0 for both axes.
            if (sp > 1.0e-4) {
                double yr = Math.toRadians(lerp(tickDelta, player.yBodyRotO, player.yBodyRot));
                double fX = -Math.sin(yr), fZ = Math.cos(yr);   // forward = (-sinθ, cosθ)
                // At body yaw 0, forward is (0, 1): a step of vz 0.2 with vx 0 gives forward 1 and
                // strafe 0, while vx 0.2 with vz 0 gives forward 0 and strafe 1. Clamping keeps
                // rounding error from pushing either value past ±1.
                moveFwd = (float) clamp((vx * fX + vz * fZ) / sp, -1.0, 1.0);
                moveStrafe = (float) clamp((vx * Math.cos(yr) + vz * Math.sin(yr)) / sp, -1.0, 1.0);
            } else {
                moveFwd = 0.0f;
                moveStrafe = 0.0f;
            }
        }
        ctx.set("move_forward", moveFwd);
        ctx.set("move_strafing", moveStrafe);

        float bodyYaw = lerp(tickDelta, player.yBodyRotO, player.yBodyRot);
        float headYaw = lerp(tickDelta, player.yHeadRotO, player.yHeadRot);
        // head_yaw/head_pitch are degrees (head relative to body); rot_x/rot_y are radians.
        // While a GUI screen is open the head is reset to a neutral look.
        float headYawRelDeg = wrapDeg(headYaw - bodyYaw);
        float pitchDeg = lerp(tickDelta, player.xRotO, player.getXRot());
        boolean inGui = Minecraft.getInstance().screen != null;
        // While a screen is open, head angles are zeroed before conversion, so head_yaw,
        // head_pitch, rot_x and the root angles all read neutral.
        if (inGui) {
            headYawRelDeg = 0.0f;
            pitchDeg = 0.0f;
        }
        float headYawRel = (float) Math.toRadians(headYawRelDeg);
        float pitch = (float) Math.toRadians(pitchDeg);
        ctx.set("head_yaw", headYawRelDeg);
        ctx.set("head_pitch", pitchDeg);
        ctx.set("rot_x", pitch);
        ctx.set("rot_y", (float) Math.toRadians(lerp(tickDelta, player.yRotO, player.getYRot())));
        // Root frame rotation (radians); zeroed while a GUI screen is open.
        ctx.set("root.ry", inGui ? 0.0f : headYawRel);
        // The root X rotation is the negated pitch in radians.
        ctx.set("root.rx", inGui ? 0.0f : -pitch);
        ctx.set("root.rz", 0.0f);

        ctx.set("swing_progress", 0.0f);
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        ctx.set("is_right_handed", mainRight ? 1.0f : 0.0f);
        ctx.set("is_swinging_right_arm", 0.0f);
        ctx.set("is_swinging_left_arm", 0.0f);
        boolean mainHeld = !player.getMainHandItem().isEmpty();
        boolean offHeld = !player.getOffhandItem().isEmpty();
        // Hands are mapped through the main arm, so for a left-handed player the main-hand item
        // counts as the left hand.
        ctx.set("is_holding_item_right", (mainRight ? mainHeld : offHeld) ? 1.0f : 0.0f);
        ctx.set("is_holding_item_left", (mainRight ? offHeld : mainHeld) ? 1.0f : 0.0f);
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    private static double clamp(double v, double lo, double hi) {
        // Returns lo or hi whenever v lies outside the range, and v itself otherwise.
        return v < lo ? lo : v > hi ? hi : v;
    }

    // Wrap degrees into [-180, 180).
    private static float wrapDeg(float d) {
        // Java's % keeps the sign of d, so the two checks below fold both signs into range. For
        // example, 190 becomes -170, and -200 becomes 160.
        d %= 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    /**
     * Game-time partial tick ({@code getGameTimeDeltaPartialTick(true)}), matching the entity
     * clock that {@code tickCount} advances with.
     */
    public static float renderPartialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
    }
}

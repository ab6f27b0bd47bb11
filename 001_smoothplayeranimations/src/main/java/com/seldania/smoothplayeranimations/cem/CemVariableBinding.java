package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.ClientGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

/** Binds a player's runtime state into a CEM expression context. */
public final class CemVariableBinding {
    /**
     * A shared scratch buffer, read immediately after each project call and overwritten by the
     * next one.
     */
    private static final float[] MOVE_AXES = new float[2];

    private CemVariableBinding() {
    }

    /** Populate the context from one player and the current partial tick. */
    public static void apply(
            EvalContext context,
            AbstractClientPlayer player,
            float partialTick,
            float frameTime,
            int frameCounter
    ) {
        float limbSwing = player.walkAnimation.position(partialTick);
        // Speed is capped at 1, so packs never see a value above that.
        float limbSpeed = Math.min(1f, player.walkAnimation.speed(partialTick));
        context.set("limb_swing", limbSwing);
        context.set("limb_speed", limbSpeed);
        // A limb swing of 0 maps to π/2, and each unit of swing adds 0.58 rad. The rest baseline
        // inverts this mapping.
        context.set("var.ls", limbSwing * 0.58f + 1.5707964f);
        // Age is in ticks including the partial fraction, not in seconds.
        context.set("age", player.tickCount + partialTick);
        context.set("frame_time", frameTime);
        context.set("frame_counter", frameCounter);
        context.set("is_paused",
                Minecraft.getInstance().isPaused() ? 1f : 0f);
        context.set("is_on_ground", player.onGround() ? 1f : 0f);
        context.set("is_in_water", player.isInWater() ? 1f : 0f);
        context.set("is_in_lava", player.isInLava() ? 1f : 0f);
        context.set("is_sprinting", player.isSprinting() ? 1f : 0f);
        context.set("is_sneaking", player.isShiftKeyDown() ? 1f : 0f);
        context.set("is_swimming", player.isSwimming() ? 1f : 0f);
        context.set("is_crawling", player.isVisuallyCrawling() ? 1f : 0f);
        context.set("is_climbing", player.onClimbable() ? 1f : 0f);
        context.set("is_using_item", player.isUsingItem() ? 1f : 0f);
        context.set("is_blocking", player.isBlocking() ? 1f : 0f);
        context.set("is_gliding", player.isFallFlying() ? 1f : 0f);
        context.set("is_riding", player.isPassenger() ? 1f : 0f);
        context.set("is_hurt", player.hurtTime > 0 ? 1f : 0f);
        context.set("hurt_time", player.hurtTime);
        context.set("is_in_gui",
                ClientGui.screen(Minecraft.getInstance()) != null ? 1f : 0f);
        // Stable per-player id derived from the UUID hash.
        context.set("id", player.getUUID().hashCode() & 0xffff);
        // Distance from the camera entity in blocks.
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null) {
            // With no camera entity, distance reads as 0.
            context.set("distance", 0f);
        } else {
            double dx = camera.getX() - player.getX();
            double dy = camera.getY() - player.getY();
            double dz = camera.getZ() - player.getZ();
            context.set("distance", (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        // Creative flight state.
        context.set("nbt:abilities.flying", player.getAbilities().flying ? 1f : 0f);
        // Jump key state, only known for the local player.
        boolean jumping = player instanceof LocalPlayer local && local.input.keyPresses.jump();
        context.set("is_jumping", jumping ? 1f : 0f);
        // Interpolated world Y and vertical motion.
        context.set("pos_y", (float) (player.yo + (player.getY() - player.yo) * partialTick));
        // This is the whole-tick Y delta in blocks per tick, not interpolated. It is negative
        // while descending.
        float velY = (float) (player.getY() - player.yo);
        context.set("is_falling", (!player.onGround() && velY < 0f) ? 1f : 0f);
        // Descent speed, clamped to 0 while rising or level.
        context.set("vs_ltd", Math.max(0f, -velY));
        // Submersion proxy: 2 = under water, 1 = in water, 0 = dry.
        context.set("fluid_depth_up",
                player.isUnderWater() ? 2f : player.isInWater() ? 1f : 0f);
        // Horizontal motion: the local player's velocity, otherwise the position delta.
        double vx, vz;
        // Only the local player is compared here. Other players use their position change over the
        // last tick.
        if (player == Minecraft.getInstance().player) {
            Vec3 vel = player.getDeltaMovement();
            vx = vel.x;
            vz = vel.z;
        } else {
            vx = player.getX() - player.xo;
            vz = player.getZ() - player.zo;
        }
        // Project the motion onto the player's interpolated yaw as (forward, strafing).
        CemMove.project(vx, vz, lerp(partialTick, player.yRotO, player.getYRot()), MOVE_AXES);
        context.set("move_forward", MOVE_AXES[0]);
        context.set("move_strafing", MOVE_AXES[1]);
        // Head yaw relative to the body, and pitch, in degrees; both zero in a GUI.
        float bodyYawDeg = lerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float headYaw = lerp(partialTick, player.yHeadRotO, player.yHeadRot);
        // Example: 200 wraps to -160 and -190 to 170, staying in [-180, 180).
        float headYawRel = wrapDeg(headYaw - bodyYawDeg);
        float pitch = lerp(partialTick, player.xRotO, player.getXRot());
        boolean inGui = ClientGui.screen(Minecraft.getInstance()) != null;
        if (inGui) {
            headYawRel = 0f;
            pitch = 0f;
        }
        float headYawRad = (float) Math.toRadians(headYawRel);
        float pitchRad = (float) Math.toRadians(pitch);
        context.set("head_yaw", inGui ? 0f : headYawRel);
        context.set("head_pitch", inGui ? 0f : pitch);
        context.set("rot_x", inGui ? 0f : pitchRad);
        // This wrapped rot_y can jump by 360 at the seam. CemPlayerAnimation overwrites it with a
        // continuous value.
        context.set("rot_y", (float) Math.toRadians(lerp(partialTick, player.yRotO, player.getYRot())));
        // Root look is injected only outside a GUI and when the content does not bake it from head angles.
        boolean ownsLook = !inGui && !CemContent.bakesLookFromHeadAngles();
        context.set("root.ry", ownsLook ? headYawRad : 0f);
        // Pitch is negated for root.rx, while root.ry takes the head yaw as is.
        context.set("root.rx", ownsLook ? -pitchRad : 0f);
        context.set("root.rz", 0f);
        // Swing values are always 0 here.
        context.set("swing_progress", 0f);
        // Handedness and held items, mapped to the right/left arm.
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        context.set("is_right_handed", mainRight ? 1f : 0f);
        context.set("is_swinging_right_arm", 0f);
        context.set("is_swinging_left_arm", 0f);
        boolean mainHeld = !player.getMainHandItem().isEmpty();
        boolean offHeld = !player.getOffhandItem().isEmpty();
        // Example: for a left-handed player, the main-hand item reports as held in the left hand.
        context.set("is_holding_item_right", (mainRight ? mainHeld : offHeld) ? 1f : 0f);
        context.set("is_holding_item_left", (mainRight ? offHeld : mainHeld) ? 1f : 0f);
    }

    private static float lerp(float delta, float from, float to) {
        return from + (to - from) * delta;
    }

    private static float wrapDeg(float d) {
        // Java's % keeps the sign, so both negative and positive overshoot need a correction.
        d %= 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /** The pause-aware partial tick of the frame being rendered. */
    public static float renderPartialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
    }

}

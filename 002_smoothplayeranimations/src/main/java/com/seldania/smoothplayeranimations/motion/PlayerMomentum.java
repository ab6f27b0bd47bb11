/*
 * Pushes the local player horizontally by a given amount, along its current horizontal motion or
 * along its facing when nearly still. Vertical speed is kept, and any other player is left alone
 * with false returned.
 */
package com.seldania.smoothplayeranimations.motion;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public final class PlayerMomentum {

    private PlayerMomentum() {}

    public static boolean addRunwardImpulse(AbstractClientPlayer player, double magnitude) {
        if (!(player instanceof LocalPlayer)) return false;
        Vec3 v = player.getDeltaMovement();
        double sp = Math.sqrt(v.x * v.x + v.z * v.z);
        double dx, dz;
        // Normalises the horizontal motion, so (0.3, 0.4) gives length 0.5 and direction (0.6,
        // 0.8); at a length of 1e-4 or less the facing is used instead of dividing by almost
        // nothing.
        if (sp > 1.0e-4) {
            dx = v.x / sp;
            dz = v.z / sp;
        } else {
            // Standing still: push along the horizontal facing direction
            // (vanilla-style yaw convention).
            float yawRad = (float) Math.toRadians(player.getYRot());
            dx = -Math.sin(yawRad);
            dz =  Math.cos(yawRad);
        }
        player.setDeltaMovement(v.x + dx * magnitude, v.y, v.z + dz * magnitude);
        return true;
    }
}

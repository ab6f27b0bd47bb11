/*
 * Reports whether a third-person camera mod is driving the local player's view, and clears look
 * variables when it is. The check applies only to the local client player and, on first use, looks
 * up two static boolean methods by reflection; any failed lookup or invocation yields false.
 * ownsYaw also accepts BetterThirdPersonCompat's check.
 */
package com.seldania.smoothplayeranimations.cem;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class LeaWindCompat {
    public static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("leawind_third_person");
    private static final String TP = "com.github.leawind.thirdperson.ThirdPerson";
    private static final String STATUS = "com.github.leawind.thirdperson.ThirdPersonStatus";
    private static boolean resolved;
    private static Method availableM, renderingM;
    private LeaWindCompat() {}

    public static boolean isActiveFor(AbstractClientPlayer player) {
        if (!PRESENT || player != Minecraft.getInstance().player) return false;
        resolve();
        try {
            return availableM != null && renderingM != null
                && (boolean) availableM.invoke(null) && (boolean) renderingM.invoke(null);
        } catch (Throwable ignored) { return false; }
    }

    private static synchronized void resolve() {
        if (resolved) return;
        // The flag is set before the lookup so a failed lookup is not retried; both methods then
        // stay null and isActiveFor returns false.
        resolved = true;
        try {
            availableM = Class.forName(TP).getMethod("isAvailable");
            renderingM = Class.forName(STATUS).getMethod("isRenderingInThirdPerson");
        } catch (Throwable ignored) { availableM = null; renderingM = null; }
    }

    public static boolean ownsYaw(AbstractClientPlayer player) { return isActiveFor(player) || BetterThirdPersonCompat.isActiveFor(player); }
    /** Zeroes every look-driven variable. */
    public static void suppressLookVars(EvalContext ctx) {
        ctx.set("head_yaw", 0); ctx.set("head_pitch", 0); ctx.set("rot_x", 0);
        ctx.set("root.rx", 0); ctx.set("root.ry", 0); ctx.set("root.rz", 0);
    }
}

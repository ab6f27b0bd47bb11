/*
 * Reports whether the local player is sitting under the sittingplus mod, reading it by reflection
 * so nothing links against it; the field and its isActive method are looked up once, and any
 * failure reads as not sitting.
 */
package com.seldania.smoothplayeranimations.anim;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class SittingPlusCompat {
    private SittingPlusCompat() {}

    private static final boolean PRESENT =
            FabricLoader.getInstance().isModLoaded("sittingplus");

    private static Field sitField;
    private static Method isActive;
    private static boolean resolved;

    public static boolean isSitting(AbstractClientPlayer p) {
        // Only the local client player is checked; every other player reads false.
        if (!PRESENT || p != Minecraft.getInstance().player) return false;
        try {
            resolve();
            if (sitField == null || isActive == null) return false;
            Object v = sitField.get(null);
            return v != null && Boolean.TRUE.equals(isActive.invoke(v));
        } catch (Throwable t) {
            return false;
}}

    private static void resolve() {
        if (resolved) return;
        // Set before the lookup, so a failed lookup is never retried.
        resolved = true;
        try {
            Class<?> c = Class.forName("com.saltywater.sittingplus.SittingPlusClient");
            Field f = c.getDeclaredField("sitAnimationPlayer");
            f.setAccessible(true);
            sitField = f;
            isActive = f.getType().getMethod("isActive");
        } catch (Throwable t) {
            sitField = null;
            isActive = null;
}}
}

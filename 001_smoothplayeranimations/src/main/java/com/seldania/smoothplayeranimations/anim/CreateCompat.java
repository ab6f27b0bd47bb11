/*
 * Reports whether Create's skyhook renderer currently lists a player as hanging, by reading that
 * renderer's static Set field through reflection. The field is looked up once, on the first call
 * to isHanging. If Create is not loaded, the class or field cannot be found, or the field is not a
 * static Set, every call returns false.
 */
package com.seldania.smoothplayeranimations.anim;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.player.AbstractClientPlayer;

/** Optional compatibility probe for Create's skyhook hanging players. */
public final class CreateCompat {
    private static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("create");
    private static boolean resolved;
    private static Field hangingPlayers;

    private CreateCompat() {}

    /** True while Create's skyhook renderer lists this player as hanging. */
    public static boolean isHanging(AbstractClientPlayer player) {
        if (!PRESENT || player == null) return false;
        resolve();
        if (hangingPlayers == null) return false;
        try {
            Object raw = hangingPlayers.get(null);
            // Membership is tested by UUID, so the Set must hold UUIDs. Any other value, or a null
            // field value, gives false.
            return raw instanceof Set<?> riders && riders.contains(player.getUUID());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            Class<?> type = Class.forName("com.simibubi.create.foundation.render.PlayerSkyhookRenderer");
            Field field = type.getDeclaredField("hangingPlayers");
            // Only a static field works with get(null). On rejection, hangingPlayers stays null
            // and resolved is already true, so the lookup is never retried.
            if (!Modifier.isStatic(field.getModifiers()) || !Set.class.isAssignableFrom(field.getType())) return;
            field.setAccessible(true);
            hangingPlayers = field;
        } catch (Throwable ignored) {
            hangingPlayers = null;
        }
    }
}

package com.seldania.smoothplayeranimations.cem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Optional bridge to Figura that reports whether a player's avatar hides the vanilla head.
 *
 * Because it is entirely optional it is fully reflective and FAILS CLOSED: if Figura is absent
 * or any lookup misfires, {@link #hidesVanillaHead} is false.
 */
public final class FiguraCompat {

    /**
     * Checked once at class load.
     */
    private static final boolean PRESENT =
            FabricLoader.getInstance().isModLoaded("figura");

    /**
     * resolve() runs at most once; a failed lookup is never retried.
     */
    private static boolean resolved;
    private static Method getAvatar;
    private static Field luaRuntime, vanillaModel, headPart, permissions;
    private static Method checkVisible, permissionsGet;
    private static Object vanillaModelEdit;

    private FiguraCompat() { }

    /** True when Figura is installed AND this player's avatar currently hides the vanilla head. */
    public static boolean hidesVanillaHead(AbstractClientPlayer player) {
        if (!PRESENT || player == null) return false;
        resolve();
        // Fails closed if the core members could not be resolved.
        if (getAvatar == null || checkVisible == null) return false;
        try {
            Object avatar = getAvatar.invoke(null, player);
            if (avatar == null) return false;
            // If the avatar's vanilla-model edit level is anything but 1, the head is not reported
            // hidden.
            if (!editAllowed(avatar)) return false;
            Object runtime = luaRuntime.get(avatar);
            if (runtime == null) return false;
            Object model = vanillaModel.get(runtime);
            Object head = model == null ? null : headPart.get(model);
            // checkVisible() returning false means the avatar hides the head.
            return head != null && !((Boolean) checkVisible.invoke(head)); // head cosmetically hidden
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Whether the avatar's vanilla-model edit permission level is 1; true when it cannot be checked. */
    private static boolean editAllowed(Object avatar) {
        // Fails open: if permission members are missing, only the visibility check decides.
        if (permissions == null || permissionsGet == null || vanillaModelEdit == null) return true;
        try {
            Object bag = permissions.get(avatar);
            if (bag == null) return true;
            Object level = permissionsGet.invoke(bag, vanillaModelEdit);
            return level instanceof Integer i && i == 1;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Resolve all Figura members once, tolerating missing or renamed classes. */
    private static void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            Class<?> manager = Class.forName("org.figuramc.figura.avatar.AvatarManager");
            Class<?> avatarType = Class.forName("org.figuramc.figura.avatar.Avatar");
            getAvatar = manager.getMethod("getAvatar", Entity.class);
            luaRuntime = avatarType.getDeclaredField("luaRuntime");
            luaRuntime.setAccessible(true);
            Class<?> runtime = luaRuntime.getType();
            vanillaModel = runtime.getDeclaredField("vanilla_model");
            vanillaModel.setAccessible(true);
            Class<?> api = Class.forName("org.figuramc.figura.lua.api.vanilla_model.VanillaModelAPI");
            headPart = api.getDeclaredField("HEAD");
            headPart.setAccessible(true);
            checkVisible = Class.forName("org.figuramc.figura.lua.api.vanilla_model.VanillaPart")
                    .getMethod("checkVisible");
            // Permission bag used by editAllowed(); missing members leave that check failing open.
            try {
                permissions = avatarType.getDeclaredField("permissions");
                permissions.setAccessible(true);
                Class<?> perm = Class.forName("org.figuramc.figura.permissions.Permissions");
                vanillaModelEdit = perm.getField("VANILLA_MODEL_EDIT").get(null);
                permissionsGet = permissions.getType().getMethod("get", perm);
            } catch (Throwable ignored) {
                // editAllowed() sees a null member and lets the visibility check decide.
            }
        } catch (Throwable ignored) {
            // Clearing these two members is enough, because hidesVanillaHead checks only them.
            getAvatar = null;               // lookup failed → fail closed (hidesVanillaHead → false)
            checkVisible = null;
        }
    }
}

/*
 * Reports whether Better Third Person's custom camera is active for the local player. It looks up
 * the camera-manager accessor and hasCustomCamera through reflection once, then calls them on each
 * query; a missing class, changed API or failing call yields false.
 */
package com.seldania.smoothplayeranimations.cem;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * 检测 Better Third Person (betterthirdperson) 的自定义相机（{@code CameraManager.hasCustomCamera()}）是否激活。
 *
 * <p>反射解析：藉 {@code PRESENT} 守，无 BTP 时不做解析；缺类时 {@code Class.forName} 抛出的异常被吃下。</p>
 */
public final class BetterThirdPersonCompat {

    private static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("betterthirdperson");
    /**
     * Set before the lookup attempt, so a failed lookup is never retried and both methods stay
     * null.
     */
    private static boolean resolved;
    private static Method getCameraManager;
    private static Method hasCustomCamera;

    private BetterThirdPersonCompat() {
    }

    /** {@code player} 是客户端玩家且 BTP 自定义相机激活 */
    public static boolean isActiveFor(AbstractClientPlayer player) {
        // Only the client's own player can have the custom camera; other players return false
        // without touching reflection.
        if (!PRESENT || player != Minecraft.getInstance().player) {
            return false;
        }
        resolve();
        if (getCameraManager == null || hasCustomCamera == null) {
            return false;
        }
        try {
            Object camera = getCameraManager.invoke(null);
            return camera != null && (boolean) hasCustomCamera.invoke(camera);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            Class<?> btp = Class.forName("io.socol.betterthirdperson.BetterThirdPerson");
            Method accessor = btp.getMethod("getCameraManager");
            // Looked up on getCameraManager's declared return type.
            Method custom = accessor.getReturnType().getMethod("hasCustomCamera");
            getCameraManager = accessor;
            hasCustomCamera = custom;
        } catch (Throwable ignored) {
            // BTP 缺类 / API 变更 → 静默，永远 inactive
        }
    }
}

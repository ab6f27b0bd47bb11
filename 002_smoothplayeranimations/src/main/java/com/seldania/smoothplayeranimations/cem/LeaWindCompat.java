/*
 * Detects whether leawind_third_person is loaded and currently rendering third person, calling it
 * through reflection so there is no compile-time dependency, and zeroes look and root-rotation
 * variables in an EvalContext.
 */
package com.seldania.smoothplayeranimations.cem;

import net.fabricmc.loader.api.FabricLoader;

/**
 * leawind_third_person 兼容：通过反射查询其第三人称状态，避免硬依赖。
 */
public final class LeaWindCompat {

    /**
     * Checked once when the class initialises.
     */
    public static final boolean PRESENT =
        FabricLoader.getInstance().isModLoaded("leawind_third_person");

    private static final String TP = "com.github.leawind.thirdperson.ThirdPerson";
    private static final String STATUS = "com.github.leawind.thirdperson.ThirdPersonStatus";

    private LeaWindCompat() {}

    /**
     * 玩家是否处于活跃的第三人称：ThirdPerson.isAvailable() 且 ThirdPersonStatus.isRenderingInThirdPerson()。
     */
    public static boolean isActiveThirdPerson() {
        if (!PRESENT) return false;
        try {
            Class<?> tp = Class.forName(TP);
            // The status class is only looked up once isAvailable reports true.
            if (!(boolean) tp.getMethod("isAvailable").invoke(null)) return false;
            Class<?> st = Class.forName(STATUS);
            return (boolean) st.getMethod("isRenderingInThirdPerson").invoke(null);
        } catch (Throwable ignored) {
            return false; // 反射失败时按第一人称处理
        }
    }

    /**
     * 清零视线相关变量与根骨旋转。
     */
    public static void suppressLookVars(EvalContext ctx) {
        ctx.set("head_yaw", 0f); ctx.set("head_pitch", 0f); ctx.set("rot_x", 0f);
        ctx.set("root.rx", 0f); ctx.set("root.ry", 0f); ctx.set("root.rz", 0f);
    }
}

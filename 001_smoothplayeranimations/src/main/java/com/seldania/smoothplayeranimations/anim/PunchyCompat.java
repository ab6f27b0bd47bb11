/*
 * Exposes Punchy's static flag for an in-progress first-person hand draw as a plain boolean. The
 * method handle is looked up once when the class initializes and must be static and return
 * boolean. If Punchy is missing or the signature differs, the handle stays null and the flag reads
 * false.
 */
package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reads Punchy's {@code HandRenderBobContext.isRenderingHands()} signal for an in-progress
 * first-person hand/item draw.
 *
 * <p>The hook is optional and signature-checked: when Punchy is absent or the method is incompatible,
 * the signal is simply false.</p>
 */
public final class PunchyCompat {
    private static final String HAND_RENDER_CONTEXT = "punchy.client.render.HandRenderBobContext";
    /**
     * Resolved during class initialization, so the lookup and its log line run once, on first use
     * of this class.
     */
    private static Method isRenderingHands = resolve();

    private PunchyCompat() {
    }

    public static boolean isRenderingHands() {
        // Copied to a local so the null check and the invoke use the same handle even if another
        // call clears the field.
        Method probe = isRenderingHands;
        if (probe == null) {
            return false;
        }

        try {
            return (boolean) probe.invoke(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            // Clearing the handle turns the probe off for good, so the failure is logged here
            // instead of on every later call.
            isRenderingHands = null;
            SmoothAnim.LOGGER.warn("Punchy hand-render probe failed; compatibility disabled.", failure);
            return false;
        }
    }

    private static Method resolve() {
        Class<?> context;
        try {
            context = Class.forName(HAND_RENDER_CONTEXT, false, PunchyCompat.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError absent) {
            return null; // Punchy not installed.
        }

        try {
            Method probe = context.getMethod("isRenderingHands");
            if (!Modifier.isStatic(probe.getModifiers()) || probe.getReturnType() != boolean.class) {
                throw new NoSuchMethodException("isRenderingHands() is not static boolean");
            }
            SmoothAnim.LOGGER.info("Punchy detected; first-person hand-render yield enabled.");
            return probe;
        } catch (ReflectiveOperationException | SecurityException incompatible) {
            SmoothAnim.LOGGER.warn("Punchy detected but HandRenderBobContext.isRenderingHands() is incompatible; compatibility disabled.");
            return null;
        }
    }
}

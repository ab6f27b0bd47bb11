/*
 * Tells callers whether ParCool is playing its own animation on a player. A one-time resolve step
 * finds the holder's animator getter, the animator's boolean idle check and the static config's
 * enableAnimation entry. refresh probes through those handles and stores the answer per player and
 * tick, and isPlaying only reads that stored answer. Any resolution or probe failure turns the
 * whole detector off for the rest of the session.
 */
package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Detects when ParCool is playing one of its own PlayerAnimator animations on a player.
 *
 * <p>The ParCool animator holder, its idle predicate and the animation configuration are resolved
 * reflectively by exact name and signature. A mismatch or a failed probe disables this detector.
 */
public final class ParCoolCompat {
    private static final String HOLDER =
            "com.alrex.parcool.client.animation.system.IPlayerAnimatorHolder";
    private static final String CONFIG =
            "com.alrex.parcool.client.animation.system.config.AnimationSystemConfig";
    /**
     * Players are weak keys, so entries do not keep players alive; each entry holds the last
     * probed tick and its result.
     */
    private static final Map<AbstractClientPlayer, CachedState> CACHE = new WeakHashMap<>();

    /**
     * Set before probing, so resolution is tried only once, even when ParCool is absent and
     * holderType stays null.
     */
    private static boolean resolved;
    private static boolean disabled;
    private static Class<?> holderType;
    private static Method getAnimator;
    private static Method isIdle;
    private static Method getConfig;
    private static Field enableAnimation;
    private static Method getBoolean;

    private ParCoolCompat() {
    }

    /**
     * True when ParCool animations are enabled and the player's ParCool animator is not idle.
     * Probed at most once per player per tick.
     */
    public static boolean refresh(AbstractClientPlayer player) {
        resolve();
        if (disabled || holderType == null) {
            return false;
        }

        CachedState cached = CACHE.computeIfAbsent(player, ignored -> new CachedState());
        // The MIN_VALUE start makes the first call probe; for example, two calls at tickCount 40
        // probe once, and the second returns the stored value.
        if (cached.tick == player.tickCount) {
            return cached.playing;
        }
        cached.tick = player.tickCount;
        // Reset before probing, so each early return below leaves this tick's stored answer false.
        cached.playing = false;

        try {
            Object config = getConfig.invoke(null);
            if (config == null) {
                return false;
            }
            Object enabledValue = enableAnimation.get(config);
            // The config entry is unwrapped through its get() method, and a missing or disabled
            // setting counts as not playing.
            if (enabledValue == null || !Boolean.TRUE.equals(getBoolean.invoke(enabledValue))) {
                return false;
            }
            if (!holderType.isInstance(player)) {
                return false;
            }
            Object animator = getAnimator.invoke(player);
            if (animator != null) {
                // Playing means the animator is not idle; a null animator leaves playing false.
                cached.playing = !(Boolean) isIdle.invoke(animator);
            }
            return cached.playing;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            // Runtime failures as well as reflective ones disable the detector for good instead of
            // retrying every tick.
            disable("ParCool animation probe failed; compatibility disabled.", failure);
            return false;
        }
    }

    /**
     * Reads without probing, so the result reflects the latest refresh; it is false for a player
     * never refreshed and after disable clears the cache.
     */
    public static boolean isPlaying(AbstractClientPlayer player) {
        CachedState cached = CACHE.get(player);
        return cached != null && cached.playing;
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            // Loading without initialization avoids running ParCool's static initializers; a
            // missing class leaves holderType null, which refresh treats as off.
            holderType = Class.forName(HOLDER, false, ParCoolCompat.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError absent) {
            return; // ParCool not installed.
        }

        try {
            getAnimator = holderType.getMethod("getParCoolPlayerAnimator");
            Class<?> animatorType = getAnimator.getReturnType();
            isIdle = animatorType.getMethod("isIdle");
            if (isIdle.getReturnType() != boolean.class) {
                throw new NoSuchMethodException("PlayerAnimator.isIdle() is not boolean");
            }

            Class<?> configType = Class.forName(
                    CONFIG, false, ParCoolCompat.class.getClassLoader());
            getConfig = configType.getMethod("getInstance");
            if (!Modifier.isStatic(getConfig.getModifiers())) {
                throw new NoSuchMethodException("AnimationSystemConfig.getInstance() is not static");
            }
            enableAnimation = configType.getField("enableAnimation");
            getBoolean = enableAnimation.getType().getMethod("get");
            SmoothAnim.LOGGER.info("ParCool detected; full-body animation yield enabled.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException incompatible) {
            disable("ParCool detected but its animation API is incompatible; compatibility disabled.",
                    incompatible);
        }
    }

    /**
     * Only the first failure is logged; nulling holderType and clearing the cache make refresh and
     * isPlaying return false from then on.
     */
    private static void disable(String message, Throwable failure) {
        if (!disabled) {
            disabled = true;
            holderType = null;
            CACHE.clear();
            SmoothAnim.LOGGER.warn(message, failure);
        }
    }

    private static final class CachedState {
        private int tick = Integer.MIN_VALUE;
        private boolean playing;
    }
}

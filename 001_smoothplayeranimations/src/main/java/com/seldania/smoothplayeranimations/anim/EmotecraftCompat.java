/*
 * Asks Emotecraft, through reflection, whether a player is playing an emote, and caches the answer
 * per player for one tick. isPlaying fetches or creates the player's CachedState and calls query
 * only when tickCount has changed since the last query. query resolves the interface and its
 * isPlayingEmote method once, then invokes the method only on players that implement the
 * interface. A missing class, a missing method or a failed invocation all give false.
 */
package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;

/** Optional compatibility probe for Emotecraft's emote state. */
public final class EmotecraftCompat {
    private static final String PLAYER_INTERFACE =
            "io.github.kosmx.emotes.main.mixinFunctions.IPlayerEntity";
    /**
     * Weak keys let an entry be dropped once its player object is no longer referenced elsewhere.
     */
    private static final Map<AbstractClientPlayer, CachedState> CACHE = new WeakHashMap<>();
    private static boolean resolved;
    private static Class<?> playerInterface;
    private static Method isPlayingEmote;

    private EmotecraftCompat() {}

    /** The result is refreshed at most once per client tick and safe when Emotecraft is absent. */
    public static boolean isPlaying(AbstractClientPlayer player) {
        CachedState cached = CACHE.computeIfAbsent(player, ignored -> new CachedState());
        if (cached.tick != player.tickCount) {
            cached.tick = player.tickCount;
            cached.playing = query(player);
        }
        return cached.playing;
    }

    private static boolean query(AbstractClientPlayer player) {
        resolve();
        if (playerInterface == null || isPlayingEmote == null || !playerInterface.isInstance(player)) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(isPlayingEmote.invoke(player));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            // Passing false loads the interface without running its static initializers. If it is
            // absent, both handles stay null and query returns false.
            playerInterface = Class.forName(PLAYER_INTERFACE, false, EmotecraftCompat.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError absent) {
            return;
        }

        try {
            isPlayingEmote = playerInterface.getMethod("isPlayingEmote");
            SmoothAnim.LOGGER.info("Emotecraft detected; full-body emote yield enabled.");
        } catch (ReflectiveOperationException incompatible) {
            // Clearing the interface makes query's null check fail on every later call, because
            // resolved stays true and no retry happens.
            playerInterface = null;
            SmoothAnim.LOGGER.warn("Emotecraft detected but isPlayingEmote() was not found; compatibility disabled.");
        }
    }

    private static final class CachedState {
        /**
         * Starts at Integer.MIN_VALUE so the first call for a new entry normally differs from
         * tickCount and triggers a query.
         */
        private int tick = Integer.MIN_VALUE;
        private boolean playing;
    }
}

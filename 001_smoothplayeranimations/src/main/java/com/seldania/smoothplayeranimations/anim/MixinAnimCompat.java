package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Soft-depends on mods that pose the player's arms via mixin: WATUT, Spell Engine and Musket Mod.
 * Each one is detected with {@link FabricLoader#isModLoaded}, resolved once by reflection and
 * queried per player; any resolution or query failure simply reports "not owned".
 *
 * <p>Spell Engine casting is detected from two sources (OR'd): (a) {@code SpellCasterClient.isCastingSpell()}
 * on players implementing that interface; and (b) the player's {@code AnimationSubStack}-typed fields whose
 * names contain "cast" or "release", discovered reflectively by type, whose {@code base} layer reports
 * {@code isActive()}.
 */
public final class MixinAnimCompat {
    private MixinAnimCompat() {
    }

    /**
     * True when a mixin-driven mod currently poses this player's arms (WATUT status, Spell Engine cast
     * or Musket Mod aim), so this mod's arm layers should yield.
     */
    public static boolean ownsArms(AbstractClientPlayer player) {
        // Short-circuits in this order, so the Spell Engine and Musket probes only run when WATUT
        // does not already claim the arms. The Musket per-tick cache is only refreshed on calls
        // that reach it.
        return watutOwnsArms(player) || spellEngineCasting(player) || musketAiming(player);
    }

    /**
     * True while a Spell Engine cast is in progress.
     */
    public static boolean armsPosePinnedStanding(AbstractClientPlayer player) {
        // Unlike ownsArms, this ignores WATUT and Musket aim. Only a Spell Engine cast pins the
        // pose.
        return spellEngineCasting(player);
    }

    // =========================================================================================
    // Musket Mod — aim-time arm yield.
    //
    // Resolved by name + shape: the static {@code ClientUtilities.shouldAim(entity, stack, hand)}
    // returning boolean, queried for both hands whenever the held item is a {@code GunItem}.
    // =========================================================================================

    private static final boolean MUSKET_PRESENT = FabricLoader.getInstance().isModLoaded("musketmod");

    /**
     * Per-player aim state, recomputed at most once per tick so repeated renders of the same player
     * share one reflective result.
     */
    private static final Map<AbstractClientPlayer, MusketState> MUSKET_CACHE = new WeakHashMap<>();

    private static final class MusketState {
        /**
         * MIN_VALUE never equals a real tick count, so the first lookup for a player always runs
         * the query.
         */
        private int tick = Integer.MIN_VALUE;
        private boolean aiming;
    }

    /**
     * True when Musket Mod reports that the player is aiming a gun in either hand.
     */
    private static boolean musketAiming(AbstractClientPlayer player) {
        if (!MUSKET_PRESENT) {
            return false;
        }
        // Weak keys, so a player that is no longer referenced elsewhere drops out of the cache.
        MusketState state = MUSKET_CACHE.computeIfAbsent(player, p -> new MusketState());
        // Same tick means the cached result is reused, even if the held item changed since the
        // last query in this tick.
        if (state.tick == player.tickCount) {
            return state.aiming;
        }
        state.tick = player.tickCount;
        state.aiming = queryMusketAiming(player);
        return state.aiming;
    }

    private static boolean queryMusketAiming(AbstractClientPlayer player) {
        // Resolution runs only once. After a failed resolve, musketOk stays false and every query
        // reports false.
        resolveMusket();
        if (!musketOk) {
            return false;
        }
        try {
            // The main hand is checked first. The off hand is only queried when the main hand is
            // not aiming.
            return musketShouldAimInHand(player, InteractionHand.MAIN_HAND)
                    || musketShouldAimInHand(player, InteractionHand.OFF_HAND);
        } catch (Throwable ignored) {
            // A failing query counts as "not aiming" and is cached for this tick. It is tried
            // again on the next tick.
            return false;
        }
    }

    private static boolean musketShouldAimInHand(AbstractClientPlayer player, InteractionHand hand)
            throws ReflectiveOperationException {
        ItemStack stack = player.getItemInHand(hand);
        // Items that are not guns skip the reflective call. An empty stack's item is not a
        // GunItem, so it reports false.
        if (!musketGunItem.isInstance(stack.getItem())) {
            return false;
        }
        // shouldAim(entity, stack, hand)
        return Boolean.TRUE.equals(musketShouldAim.invoke(null, player, stack, hand));
    }

    private static boolean musketResolved;
    private static boolean musketOk;
    private static Class<?> musketGunItem;
    private static Method musketShouldAim;

    private static void resolveMusket() {
        if (musketResolved) {
            return;
        }
        // Set before the lookups so that a failed resolve is never retried on later frames.
        musketResolved = true;
        try {
            musketGunItem = Class.forName("ewewukek.musketmod.GunItem");
            Class<?> clientUtilities = Class.forName("ewewukek.musketmod.ClientUtilities");
            // getMethods only sees public methods, including inherited ones. Parameter types are
            // not checked, only the count, and the first match wins.
            for (Method m : clientUtilities.getMethods()) {
                // Static 3-argument boolean shouldAim.
                if (m.getName().equals("shouldAim") && m.getParameterCount() == 3
                        && m.getReturnType() == boolean.class
                        && Modifier.isStatic(m.getModifiers())) {
                    musketShouldAim = m;
                    break;
                }
            }
            // The class lookups would already have thrown, so only a missing shouldAim reaches
            // this point.
            musketOk = musketShouldAim != null;
            if (musketOk) {
                SmoothAnim.LOGGER.info("[SmoothAnim mixin-compat] Musket Mod resolved OK; aim-time arm yield active.");
            } else {
                SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] Musket Mod shouldAim(entity,stack,hand) not found — arm yield inactive.");
            }
        } catch (Throwable t) {
            // Throwable also covers a missing class or a linkage error when Musket Mod's layout
            // differs.
            musketOk = false;
            SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] Musket Mod not resolved: {} — {}",
                    t.getClass().getSimpleName(), t.getMessage());
        }
    }

    // =========================================================================================
    // WATUT
    // =========================================================================================
    //
    // WATUT owns the arms while its PlayerStatus for the player reports a GUI state or chat state other
    // than NONE, or reports the player as idle. The status is read through
    // WatutMod.getPlayerStatusManagerClient().getStatus(player) and the PlayerStatus getters. If any
    // step fails to resolve, WATUT yield stays inactive.

    private static final boolean WATUT_PRESENT = FabricLoader.getInstance().isModLoaded("watut");

    private static boolean watutResolved;
    private static boolean watutOk;
    private static Method watutGetManager;      // WatutMod.getPlayerStatusManagerClient() -> manager
    private static Method watutGetStatus;       // manager.getStatus(non-UUID arg) -> PlayerStatus
    private static Method watutGetGuiState;     // PlayerStatus.getPlayerGuiState()
    private static Method watutGetChatState;    // PlayerStatus.getPlayerChatState()
    private static Method watutIsIdle;          // PlayerStatus.isIdle()
    private static Object watutGuiNone;         // PlayerStatus$PlayerGuiState.NONE
    private static Object watutChatNone;        // PlayerStatus$PlayerChatState.NONE

    /**
     * True when WATUT's status for the player shows a non-NONE GUI or chat state, or idle.
     * Any missing manager/status or reflective failure reports false.
     */
    private static boolean watutOwnsArms(AbstractClientPlayer player) {
        if (!WATUT_PRESENT) {
            return false;
        }
        resolveWatut();
        if (!watutOk) {
            return false;
        }
        try {
            Object mgr = watutGetManager.invoke(null);
            // A missing manager reports "not owned" rather than throwing.
            if (mgr == null) {
                return false;
            }
            // Passes the player itself, which matches the non-UUID overload picked in
            // resolveWatut.
            Object status = watutGetStatus.invoke(mgr, player);
            if (status == null) {
                return false;
            }
            Object guiState = watutGetGuiState.invoke(status);
            // Compared by identity against the enum's NONE constant. A null state is treated like
            // NONE.
            if (guiState != null && guiState != watutGuiNone) {
                return true;
            }
            Object chatState = watutGetChatState.invoke(status);
            if (chatState != null && chatState != watutChatNone) {
                return true;
            }
            // Only reached when both GUI and chat states are NONE or null.
            return Boolean.TRUE.equals(watutIsIdle.invoke(status));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void resolveWatut() {
        if (watutResolved) {
            return;
        }
        // Set first so that a failing resolve is attempted only once per session.
        watutResolved = true;
        try {
            Class<?> watutMod = Class.forName("com.corosus.watut.WatutMod");
            watutGetManager = watutMod.getMethod("getPlayerStatusManagerClient");
            Class<?> mgrCls = Class.forName("com.corosus.watut.PlayerStatusManagerClient");
            Class<?> statusCls = Class.forName("com.corosus.watut.PlayerStatus");
            // Match by name, arity and return type, skipping the getStatus(UUID) overload.
            for (Method m : mgrCls.getMethods()) {
                // If only the UUID overload exists, watutGetStatus stays null and watutOk ends up
                // false.
                if (m.getName().equals("getStatus") && m.getParameterCount() == 1
                        && m.getReturnType() == statusCls
                        && m.getParameterTypes()[0] != UUID.class) {
                    watutGetStatus = m;
                    break;
                }
            }
            // State getters on PlayerStatus + the NONE sentinels of its state enums.
            Class<?> guiStateCls = Class.forName("com.corosus.watut.PlayerStatus$PlayerGuiState");
            Class<?> chatStateCls = Class.forName("com.corosus.watut.PlayerStatus$PlayerChatState");
            // A missing getter throws here. That falls into the catch, and WATUT yield stays off
            // even if getStatus was found.
            watutGetGuiState = statusCls.getMethod("getPlayerGuiState");
            watutGetChatState = statusCls.getMethod("getPlayerChatState");
            watutIsIdle = statusCls.getMethod("isIdle");
            watutGuiNone = guiStateCls.getField("NONE").get(null);
            watutChatNone = chatStateCls.getField("NONE").get(null);
            // Every other lookup throws when absent, so getStatus is the only one that can still
            // be null here.
            watutOk = watutGetStatus != null;
            if (watutOk) {
                SmoothAnim.LOGGER.info("[SmoothAnim mixin-compat] WATUT resolved OK; arm yield active.");
            } else {
                SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] WATUT getStatus(Player) not found — arm yield inactive (layout changed?).");
            }
        } catch (Throwable t) {
            watutOk = false;
            SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] WATUT not resolved (absent?): {} — {}",
                    t.getClass().getSimpleName(), t.getMessage());
        }
    }

    // =========================================================================================
    // Spell Engine cast
    // =========================================================================================

    private static final boolean SPELL_ENGINE_PRESENT = FabricLoader.getInstance().isModLoaded("spell_engine");

    private static boolean spellResolved;
    private static boolean spellOk;
    private static Class<?> spellCasterCls;
    private static Method spellIsCasting;
    /**
     * The {@code AnimationSubStack}-typed fields declared on {@code AbstractClientPlayer} whose names contain
     * "cast" or "release". Discovered reflectively by type and name; {@code null} if the probe failed, in
     * which case only {@code isCastingSpell} is used.
     */
    private static Field[] spellAnimFields;
    private static Field spellSubStackBase;   // public AnimationSubStack.base
    private static Method spellKosmxIsActive; // dev.kosmx ModifierLayer.isActive()

    /**
     * True while the player is casting a Spell Engine spell, detected via two sources, OR'd:
     *
     * <ul>
     *   <li>{@code SpellCasterClient.isCastingSpell()}, when the player implements that interface.</li>
     *   <li>The cast/release {@code AnimationSubStack} fields, whose {@code base} layer reports
     *       {@code isActive()}.</li>
     * </ul>
     *
     * Any reflective failure reports false.
     */
    private static boolean spellEngineCasting(AbstractClientPlayer player) {
        if (!SPELL_ENGINE_PRESENT) {
            return false;
        }
        resolveSpell();
        if (!spellOk) {
            return false;
        }
        try {
            // The interface check comes first, so players that do not implement SpellCasterClient
            // skip to the layer scan.
            if (spellCasterCls.isInstance(player)
                    && Boolean.TRUE.equals(spellIsCasting.invoke(player))) {
                return true;
            }
            if (spellAnimFields != null) {
                for (Field f : spellAnimFields) {
                    // Each player has its own sub-stack instances. A field that is unset on this
                    // player is skipped.
                    Object sub = f.get(player);
                    if (sub == null) {
                        continue;
                    }
                    Object base = spellSubStackBase.get(sub);
                    // Any one active cast or release layer is enough to report casting.
                    if (base != null && Boolean.TRUE.equals(spellKosmxIsActive.invoke(base))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            // Layout drift: don't yield the arms rather than break rendering.
            return false;
        }
    }

    private static void resolveSpell() {
        if (spellResolved) {
            return;
        }
        spellResolved = true;
        try {
            spellCasterCls = Class.forName("net.spell_engine.internals.casting.SpellCasterClient");
            spellIsCasting = spellCasterCls.getMethod("isCastingSpell");
            // Set before the layer probe, so a failed probe leaves the isCastingSpell path
            // working.
            spellOk = true;
            // Best-effort second signal: the cast/release layers. If this part fails, only the
            // isCastingSpell path is used.
            try {
                Class<?> subStackCls = Class.forName("net.spell_engine.client.animation.AnimationSubStack");
                spellSubStackBase = subStackCls.getField("base");
                Class<?> modLayerCls = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer");
                spellKosmxIsActive = modLayerCls.getMethod("isActive");
                // Scan AbstractClientPlayer's own declared fields for AnimationSubStack-typed ones whose
                // name contains "cast" or "release" (case-insensitive).
                List<Field> fs = new ArrayList<>();
                // getDeclaredFields covers only fields declared on AbstractClientPlayer itself,
                // not inherited ones.
                for (Field f : AbstractClientPlayer.class.getDeclaredFields()) {
                    if (f.getType() == subStackCls) {
                        String n = f.getName().toLowerCase(Locale.ROOT);
                        if (n.contains("cast") || n.contains("release")) {
                            // Needed so f.get(player) works on non-public fields.
                            f.setAccessible(true);
                            fs.add(f);
                        }
                    }
                }
                // No matching field gives an empty array. The cast loop then does nothing and the
                // log reports 0 layers.
                spellAnimFields = fs.toArray(new Field[0]);
            } catch (Throwable t) {
                spellAnimFields = null; // layer signal unavailable → isCastingSpell() path only
                SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] Spell Engine cast-layer probe unavailable: {} — {} (remote players' casts may not yield)",
                        t.getClass().getSimpleName(), t.getMessage());
            }
            // Logs 0 both when the probe failed and when it found no matching fields.
            SmoothAnim.LOGGER.info("[SmoothAnim mixin-compat] Spell Engine resolved OK; cast-time arm yield active (cast/release layers found: {}).",
                    spellAnimFields != null ? spellAnimFields.length : 0);
        } catch (Throwable t) {
            spellOk = false;
            SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] Spell Engine not resolved (absent?): {} — {}",
                    t.getClass().getSimpleName(), t.getMessage());
        }
    }

}

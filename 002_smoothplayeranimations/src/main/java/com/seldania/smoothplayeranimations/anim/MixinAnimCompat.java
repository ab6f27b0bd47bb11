package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Makes Smooth Anim yield the arms to other mods (WATUT, Spell Engine) that drive them outside of
 * Smooth Anim's own animation layers.
 *
 * <p>Each host mod is resolved <b>by name, lazily, once</b> via reflection, separately per mod, so a
 * failure to resolve one mod doesn't disable the check for the other. Any reflective failure at check
 * time is treated as "no signal".
 */
public final class MixinAnimCompat {

    private MixinAnimCompat() {}

    /** Does WATUT or Spell Engine currently own this player's arms? */
    public static boolean ownsArms(AbstractClientPlayer p) {
        // Short-circuits: Spell Engine is only probed when WATUT doesn't claim the arms.
        return watutOwnsArms(p) || spellEngineCasting(p);
    }

    /** Should the arms be pinned to the standing pose? True while Spell Engine is casting. */
    public static boolean armsPosePinnedStanding(AbstractClientPlayer p) {
        return spellEngineCasting(p);
    }

    // ---- WATUT player-status probe (reflective) ----
    private static final boolean WATUT_PRESENT = FabricLoader.getInstance().isModLoaded("watut");
    /**
     * The resolved flags are set before resolution is attempted. A failed lookup is therefore
     * never retried, and its warning is logged once.
     */
    private static boolean watutResolved, watutOk;
    private static Method watutGetManager;        // WatutMod.getPlayerStatusManagerClient()
    private static Method watutGetStatus;         // PlayerStatusManagerClient.getStatus(non-UUID argument)
    private static Method watutGetGuiState, watutGetChatState, watutIsIdle; // PlayerStatus accessors
    private static Object watutGuiNone, watutChatNone;                      // enum NONE constants

    private static boolean watutOwnsArms(AbstractClientPlayer p) {
        // When the mod isn't loaded, no reflection is attempted and nothing is logged.
        if (!WATUT_PRESENT) return false;
        resolveWatut();
        if (!watutOk) return false;
        try {
            // This is a static method, so the receiver is null.
            Object mgr = watutGetManager.invoke(null);
            if (mgr == null) return false;
            // The player goes to the non-UUID overload. An argument type that doesn't accept it
            // throws, and the catch below turns that into false.
            Object status = watutGetStatus.invoke(mgr, p);
            if (status == null) return false;
            Object gui = watutGetGuiState.invoke(status);
            // Identity comparison is enough because enum constants are singletons. A null state is
            // treated as no GUI.
            if (gui != null && gui != watutGuiNone) return true;     // a GUI is open
            Object chat = watutGetChatState.invoke(status);
            if (chat != null && chat != watutChatNone) return true;  // chat open
            // A null return gives false rather than an unboxing error.
            return Boolean.TRUE.equals(watutIsIdle.invoke(status));  // idle
        } catch (Throwable ignored) { // reflective failure: no signal
            return false;
        }
    }

    private static void resolveWatut() {
        if (watutResolved) return;
        // Set before the try so a throwing resolve isn't repeated every frame.
        watutResolved = true;
        try {
            Class<?> watutMod = Class.forName("com.corosus.watut.WatutMod");
            watutGetManager = watutMod.getMethod("getPlayerStatusManagerClient");

            Class<?> mgrCls = Class.forName("com.corosus.watut.PlayerStatusManagerClient");
            Class<?> statusCls = Class.forName("com.corosus.watut.PlayerStatus");
            // Pick the single-argument getStatus overload that doesn't take a UUID.
            for (Method m : mgrCls.getMethods()) {
                if (m.getName().equals("getStatus") && m.getParameterCount() == 1
                        && m.getReturnType() == statusCls && m.getParameterTypes()[0] != UUID.class) {
                    watutGetStatus = m;
                    break;
                }
            }

            Class<?> guiStateCls = Class.forName("com.corosus.watut.PlayerStatus$PlayerGuiState");
            Class<?> chatStateCls = Class.forName("com.corosus.watut.PlayerStatus$PlayerChatState");
            watutGetGuiState = statusCls.getMethod("getPlayerGuiState");
            watutGetChatState = statusCls.getMethod("getPlayerChatState");
            watutIsIdle = statusCls.getMethod("isIdle");
            watutGuiNone = guiStateCls.getField("NONE").get(null);
            watutChatNone = chatStateCls.getField("NONE").get(null);

            // Only getStatus can be missing without throwing; every other lookup above throws into
            // the catch.
            watutOk = watutGetStatus != null;
            if (watutOk) SmoothAnim.LOGGER.info("[SmoothAnim mixin-compat] WATUT resolved OK; arm yield active.");
            else SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] WATUT getStatus(Player) not found — arm yield inactive (layout changed?).");
        } catch (Throwable t) {
            watutOk = false;
            SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] WATUT not resolved (absent?): {} — {}",
                    t.getClass().getSimpleName(), t.getMessage());
        }
    }

    // ---- Spell Engine casting probe (reflective) ----
    private static final boolean SPELL_ENGINE_PRESENT = FabricLoader.getInstance().isModLoaded("spell_engine");
    private static boolean spellResolved, spellOk;
    private static Class<?> spellCasterCls;       // SpellCasterClient
    private static Method spellIsCasting;         // SpellCasterClient.isCastingSpell()
    private static Field[] spellAnimFields;       // AnimationSubStack fields named cast…/release…
    private static Field spellSubStackBase;       // AnimationSubStack.base
    private static Method spellKosmxIsActive;     // ModifierLayer.isActive() (kosmx layer type)

    /**
     * Is Spell Engine currently casting on this player? Two signals:
     * <ul>
     *   <li>{@code SpellCasterClient.isCastingSpell()} on the player, if it implements that interface;</li>
     *   <li>any {@code AnimationSubStack} field on {@code AbstractClientPlayer} whose name contains
     *       "cast" or "release" and whose {@code base} layer is active.</li>
     * </ul>
     * The fields are found by type and name scan rather than a hardcoded field name.
     */
    private static boolean spellEngineCasting(AbstractClientPlayer p) {
        if (!SPELL_ENGINE_PRESENT) return false;
        resolveSpell();
        if (!spellOk) return false;
        try {
            // isCastingSpell is only consulted when the player actually implements the interface.
            if (spellCasterCls.isInstance(p) && Boolean.TRUE.equals(spellIsCasting.invoke(p))) return true;
            // Null means the stack probe failed to resolve. An empty array means it resolved but
            // no field matched.
            if (spellAnimFields != null) {
                for (Field f : spellAnimFields) {
                    Object sub = f.get(p);
                    if (sub == null) continue;
                    Object base = spellSubStackBase.get(sub);
                    if (base != null && Boolean.TRUE.equals(spellKosmxIsActive.invoke(base))) return true;
                }
            }
            return false;
        } catch (Throwable ignored) { // reflective failure: treat as no signal
            return false;
        }
    }

    private static void resolveSpell() {
        if (spellResolved) return;
        spellResolved = true;
        try {
            spellCasterCls = Class.forName("net.spell_engine.internals.casting.SpellCasterClient");
            spellIsCasting = spellCasterCls.getMethod("isCastingSpell");
            // Set before the inner try, so a failed field probe still leaves the casting check
            // enabled.
            spellOk = true;
            // The casting check works already; additionally resolve the animation-stack fields. If any
            // piece is missing, only the casting check is used.
            try {
                Class<?> subStackCls = Class.forName("net.spell_engine.client.animation.AnimationSubStack");
                spellSubStackBase = subStackCls.getField("base");
                spellKosmxIsActive = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer")
                        .getMethod("isActive");
                // Scan for the cast/release stacks by type + name.
                List<Field> fs = new ArrayList<>();
                // getDeclaredFields sees only this class's own fields, including private ones, not
                // inherited ones.
                for (Field f : AbstractClientPlayer.class.getDeclaredFields()) {
                    // Exact type match; fields typed as a subclass or supertype are skipped.
                    if (f.getType() == subStackCls) {
                        // Locale.ROOT keeps lowercasing independent of the user's locale.
                        String n = f.getName().toLowerCase(Locale.ROOT);
                        if (n.contains("cast") || n.contains("release")) {
                            // Needed to read private fields. If it throws, the inner catch drops
                            // the whole stack probe.
                            f.setAccessible(true);
                            fs.add(f);
                        }
                    }
                }
                spellAnimFields = fs.toArray(new Field[0]);
            } catch (Throwable t) {
                spellAnimFields = null;
                SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] Spell Engine cast-layer probe unavailable: {} — {} (remote players' casts may not yield)",
                        t.getClass().getSimpleName(), t.getMessage());
            }
            SmoothAnim.LOGGER.info("[SmoothAnim mixin-compat] Spell Engine resolved OK; cast-time arm yield active (cast/release layers found: {}).",
                    spellAnimFields != null ? spellAnimFields.length : 0);
        } catch (Throwable t) {
            spellOk = false;
            SmoothAnim.LOGGER.warn("[SmoothAnim mixin-compat] Spell Engine not resolved (absent?): {} — {}",
                    t.getClass().getSimpleName(), t.getMessage());
        }
    }
}

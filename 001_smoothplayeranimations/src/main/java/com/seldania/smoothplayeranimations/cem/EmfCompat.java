package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;

/**
 * Keeps EMF's disabled player models in step with this mod's config, and records which ids this
 * mod itself disabled so that only those are ever re-enabled.
 */
public final class EmfCompat {
    public static final boolean EMF_PRESENT =
            FabricLoader.getInstance().isModLoaded("entity_model_features");
    private static final String[] SHIELD_MODEL_IDS = { "player", "player_slim", "elytra" };

    private static boolean inApply;
    private static Method emfConfigM;
    private static Method getConfigM;
    private static Method saveToFileM;
    private static Field disabledF;

    private EmfCompat() {}

    /** Registers the config save listener and the exit-restore hook, then syncs once. */
    public static void bootstrap() {
        AutoConfig.getConfigHolder(SmoothAnimConfig.class).registerSaveListener((h, cfg) -> {
            syncPlayerShield();
            return InteractionResult.PASS;
        });
        syncPlayerShield();
        // The hook calls apply(false), which removes only ids listed as owned and leaves every
        // other EMF disable in place.
        Runtime.getRuntime().addShutdownHook(
                new Thread(EmfCompat::restoreOnExit, "spa-emf-exit-restore"));
    }

    /** Re-syncs the EMF shield after a resource reload. */
    public static void onResourceReload() {
        syncPlayerShield();
    }

    public static void syncPlayerShield() {
        apply(isWanted(), /* quiet= */ false);
    }

    public static void restoreOnExit() {
        apply(false, /* quiet= */ false);
    }

    /** Re-applies every tick so the shield takes effect once EMF's config is live. */
    public static void tick(Minecraft mc) {
        if (!EMF_PRESENT || mc == null) return;
        // Quiet because this runs every tick, and a lasting failure would otherwise log a warning
        // on each one.
        apply(isWanted(), /* quiet= */ true);
    }

    /** EMF's player models are disabled while the mod and CEM animation are both enabled. */
    private static boolean isWanted() {
        SmoothAnimConfig cfg = SmoothAnimConfig.get();
        return cfg.enabled && cfg.procedural.cemAnimation;
    }

    private static synchronized void apply(boolean wanted, boolean quiet) {
        // Guards against same-thread re-entry. persistOwnedIds saves the config, which fires the
        // save listener registered in bootstrap and calls back into apply while this thread still
        // holds the lock.
        if (!EMF_PRESENT || inApply) return;
        inApply = true;
        try {
            if (emfConfigM == null) {
                emfConfigM = Class.forName("traben.entity_model_features.EMF").getMethod("config");
            }
            Object handler = emfConfigM.invoke(null);
            if (handler == null) return; // config not loaded yet — retry next tick
            Set<String> disabled = disabledSet(handler);
            if (disabled == null) return;
            Set<String> owned = ownedIds();
            migrateLegacyMarker(owned);
            boolean changed = false;
            boolean ownershipChanged = false;
            Set<String> addedNow = new HashSet<>();
            Set<String> removedNow = new HashSet<>();
            if (wanted) {
                for (String id : SHIELD_MODEL_IDS) {
                    // Only ids absent from EMF's set are claimed. An id that the user or another
                    // mod already disabled stays unowned, so it is never removed later.
                    if (!disabled.contains(id)) {
                        ownershipChanged |= owned.add(id);
                        changed |= disabled.add(id);
                        addedNow.add(id);
                    }
                }
            } else {
                for (String id : SHIELD_MODEL_IDS) {
                    // Removal depends on ownership, so a disable this mod did not add survives.
                    if (owned.remove(id)) {
                        ownershipChanged = true;
                        if (disabled.remove(id)) {
                            changed = true;
                            removedNow.add(id);
                        }
                    }
                }
            }
            // Ownership is written before EMF's file is saved. If a save fails between the two,
            // the worst case is an owned id that is not disabled.
            if (wanted && ownershipChanged && !persistOwnedIds(owned)) {
                // Never leave an un-audited disable. If we cannot durably record ownership,
                // remove exactly the additions made by this attempt and retry safely later.
                addedNow.forEach(disabled::remove);
                return;
            }
            if (changed) {
                if (saveToFileM == null) saveToFileM = handler.getClass().getMethod("saveToFile");
                try {
                    saveToFileM.invoke(handler);
                } catch (Throwable t) {
                    // Undo the in-memory edits so EMF's live set matches its file again, then
                    // rethrow so the outer catch logs the failure.
                    addedNow.forEach(disabled::remove);
                    removedNow.forEach(disabled::add);
                    throw t;
                }
            }
            if (!wanted && ownershipChanged) {
                // EMF persistence is best-effort here: a stale empty owned-id list can later only
                // cause an idempotent removal that may be rolled back; it can never claim a third-
                // party disable.
                persistOwnedIds(owned);
            }
            if (changed) {
                SmoothAnim.LOGGER.info(wanted
                        ? "[cem] EMF player model disabled + saved (CEM on, no resource reload)"
                        : "[cem] EMF player-model ids owned by this mod restored + saved");
            }
        } catch (Throwable t) {
            if (!quiet) SmoothAnim.LOGGER.warn("[cem] EMF shield failed: {}", t.toString());
        } finally {
            inApply = false;
        }
    }

    /** Read (and lazily cache) EMF's live disabled-id set; null when the config isn't ready. */
    private static Set<String> disabledSet(Object handler) throws Exception {
        if (getConfigM == null) getConfigM = handler.getClass().getMethod("getConfig");
        Object cfg = getConfigM.invoke(handler);
        if (cfg == null) return null;
        if (disabledF == null) disabledF = cfg.getClass().getField("modelsNamesDisabled");
        @SuppressWarnings("unchecked")
        Set<String> disabled = (Set<String>) disabledF.get(cfg);
        return disabled;
    }

    private static Set<String> ownedIds() {
        SmoothAnimConfig cfg = SmoothAnimConfig.get();
        if (cfg.emfShieldOwnedIds == null) cfg.emfShieldOwnedIds = new ArrayList<>();
        // This is a copy. Edits stay local until persistOwnedIds writes them back, so a failed
        // save leaves the config list untouched.
        return new HashSet<>(cfg.emfShieldOwnedIds);
    }

    /**
     * The legacy marker carried no ids, so pre-existing entries are not claimed as owned.
     * The marker is cleared by persisting the current owned-id list, with a one-time warning.
     */
    private static void migrateLegacyMarker(Set<String> owned) {
        SmoothAnimConfig cfg = SmoothAnimConfig.get();
        if (!cfg.emfShieldPersisted) return;
        SmoothAnim.LOGGER.warn("[cem] migrated legacy EMF shield marker without claiming existing disable entries");
        persistOwnedIds(owned);
    }

    private static boolean persistOwnedIds(Set<String> owned) {
        SmoothAnimConfig cfg = SmoothAnimConfig.get();
        ArrayList<String> sorted = new ArrayList<>(owned);
        // Sorted so the stored list compares equal whatever the set's iteration order. For
        // example, {player, elytra} is always stored as [elytra, player].
        sorted.sort(String::compareTo);
        // Nothing to write when the list already matches and the legacy marker is already cleared.
        if (sorted.equals(cfg.emfShieldOwnedIds) && !cfg.emfShieldPersisted) return true;
        List<String> previous = cfg.emfShieldOwnedIds;
        boolean previousLegacy = cfg.emfShieldPersisted;
        cfg.emfShieldOwnedIds = sorted;
        // Any successful save also clears the legacy marker. Both fields are restored if the save
        // throws.
        cfg.emfShieldPersisted = false;
        try {
            AutoConfig.getConfigHolder(SmoothAnimConfig.class).save();
            return true;
        } catch (Throwable t) {
            cfg.emfShieldOwnedIds = previous;
            cfg.emfShieldPersisted = previousLegacy;
            SmoothAnim.LOGGER.warn("[cem] could not persist EMF shield ownership: {}", t.toString());
            return false;
        }
    }
}

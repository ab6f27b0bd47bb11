package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Soft compatibility shield against {@code entity_model_features}.
 *
 * <p>While {@code cemAnimation} is on, {@code player} and {@code player_slim} are added to EMF's
 * persisted {@code modelsNamesDisabled} list so EMF leaves the player model alone; when it is off
 * they are removed again.
 *
 * <p>Each time the persisted state flips, a resource reload is queued and started from
 * {@link #tick(Minecraft)} once no overlay is showing, so EMF rebuilds its player-model state.
 *
 * <p>All access is soft-reflected against the EMF classes, so the class loads cleanly with
 * EMF absent and every method no-ops.
 */
public final class EmfCompat {

    /** True while EMF is loaded (detected once). */
    public static final boolean EMF_PRESENT =
            FabricLoader.getInstance().isModLoaded("entity_model_features");

    /** EMF model names of the player entity. */
    private static final String[] PLAYER_MODEL_IDS = {"player", "player_slim"};

    /** Remember what we last wrote to disk so the per-tick gate can early-out cheaply. */
    private static Boolean persistedWanted = null;

    /** A reload is owed because the persisted shield state flipped. Drained in {@link #tick}
     *  once the client is ready. */
    private static boolean needRebuildReload = false;
    /**
     * Set before a reload starts and cleared when it completes or fails to start, so at most one
     * shield reload runs at a time.
     */
    private static final AtomicBoolean reloadInFlight = new AtomicBoolean(false);

    private EmfCompat() {}

    /**
     * Apply or lift the player-model shield according to the current config, persist it, and
     * if the persisted state flipped, queue an EMF reload. Failures are logged. Safe to call
     * with EMF absent (no-op).
     */
    public static void syncPlayerShield() {
        // Not quiet, so failures are logged and the save path runs even when the persisted state
        // already matches.
        apply(false);
    }

    /** Cheap per-tick gate: quietly re-assert the shield when the wanted state differs from the
     *  persisted one, and drain any pending rebuild reload. */
    public static void tick(Minecraft mc) {
        if (!EMF_PRESENT || mc == null) return;
        // Quiet, because this runs every tick: it returns at once when the persisted state matches
        // and does not log failures, which are simply retried on the next tick.
        apply(true);

        // A non-null overlay means a loading screen is up, so the reload waits until it has gone.
        if (needRebuildReload && mc.getOverlay() == null && isClientReadyForReload(mc)
                && reloadInFlight.compareAndSet(false, true)) {
            // Cleared before the reload starts; both failure paths set it again so the reload is
            // retried on a later tick.
            needRebuildReload = false;
            SmoothAnim.LOGGER.info("[cem] reloading resources so EMF rebuilds player-model state");
            try {
                mc.reloadResourcePacks().whenComplete((ok, err) -> {
                    if (err != null) {
                        SmoothAnim.LOGGER.warn("[cem] EMF shield rebuild reload failed: {}", err.toString());
                        needRebuildReload = true;
                    }
                    reloadInFlight.set(false);
                });
            } catch (Throwable t) {
                SmoothAnim.LOGGER.warn("[cem] EMF shield reload not ready yet: {}", t.toString());
                needRebuildReload = true;
                reloadInFlight.set(false);
            }
        }
    }

    /** Readiness gate for {@code Minecraft#reloadResourcePacks}: needs a resource manager. */
    private static boolean isClientReadyForReload(Minecraft mc) {
        try {
            return mc.getResourceManager() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The shield is wanted while the module is enabled and {@code cemAnimation} is on. */
    private static boolean isWanted() {
        SmoothAnimConfig cfg = SmoothAnimConfig.get();
        return cfg.enabled && cfg.procedural.cemAnimation;
    }

    private static void apply(boolean quiet) {
        if (!EMF_PRESENT) return;
        boolean wanted = isWanted();
        // Boolean compared against boolean by unboxed value; the null check comes first so
        // unboxing cannot throw. Before the first successful save this never returns early.
        if (quiet && persistedWanted != null && persistedWanted == wanted) return;
        try {
            Class<?> emf = Class.forName("traben.entity_model_features.EMF");
            Object handler = emf.getMethod("config").invoke(null);
            if (handler == null) return;                 /* not ready yet — retried on a later call */

            Object cfg = handler.getClass().getMethod("getConfig").invoke(handler);
            if (cfg == null) return;
            @SuppressWarnings("unchecked")
            Set<String> disabled = (Set<String>) cfg.getClass().getField("modelsNamesDisabled").get(cfg);
            if (disabled == null) return;

            boolean changed = false;
            for (String id : PLAYER_MODEL_IDS) {
                // Uses |= rather than ||= so both ids are always added or removed. Set.add and
                // Set.remove report whether the set changed.
                if (wanted) changed |= disabled.add(id);
                else        changed |= disabled.remove(id);
            }
            // A save is skipped only when the set was already right and that state was saved
            // before. The first successful call always saves.
            if (!changed && persistedWanted != null && persistedWanted == wanted) return;

            handler.getClass().getMethod("saveToFile").invoke(handler);
            // Null counts as a flip, so the first successful save always queues a rebuild reload.
            boolean stateFlipped = (persistedWanted == null) || (persistedWanted != wanted);
            persistedWanted = wanted;
            if (stateFlipped) needRebuildReload = true;   /* EMF must rebuild its player-model state */
            if (changed || stateFlipped) {
                SmoothAnim.LOGGER.info(wanted
                        ? "[cem] EMF player model disabled + saved (cemAnimation on)"
                        : "[cem] EMF player-model shield lifted + saved (cemAnimation off)");
            }
        } catch (Throwable t) {
            if (!quiet) SmoothAnim.LOGGER.warn("[cem] EMF shield failed: {}", t.toString());
        }
    }
}

package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.SmoothAnim;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Small client watcher for expression packs. When a pack-selection screen closes with a different
 * selected expression-pack set than when it opened, start a resource reload (F3+T) once we are
 * back in the live world.
 */
public final class FaPackAutoReload {
    private static boolean wasOnPackScreen;
    private static Set<String> idsAtOpen;
    private static boolean pendingReload;
    private static final AtomicBoolean reloading = new AtomicBoolean(false);

    private FaPackAutoReload() {}

    public static void tick(Minecraft mc) {
        if (mc == null) return;
        boolean onPack = mc.screen instanceof PackSelectionScreen;
        // The selected expression packs are captured when the screen opens. A pending reload from
        // an earlier close is dropped here and decided again on the next close, against the set it
        // was requested against.
        if (onPack && !wasOnPackScreen) {
            PackRepository repo = mc.getResourcePackRepository();
            if (!pendingReload) idsAtOpen = repo == null ? Set.of() : currentExpressionPackIds(repo);
            pendingReload = false;
        } else if (!onPack && wasOnPackScreen) {
            PackRepository repo = mc.getResourcePackRepository();
            Set<String> now = repo == null ? Set.of() : currentExpressionPackIds(repo);
            // Set equality ignores order, so only adding or removing an expression pack triggers a
            // reload.
            if (idsAtOpen != null && !now.equals(idsAtOpen)) {
                pendingReload = true;
                SmoothAnim.LOGGER.info("[cem] expression pack set changed after pack-screen confirm {} — reload when back in-game", now);
            }
            if (!pendingReload) idsAtOpen = null;
        }
        wasOnPackScreen = onPack;

        if (!pendingReload || reloading.get()) return;
        // Reload only in a loaded world with no screen or overlay, so a still-open menu or a
        // running reload is never interrupted.
        if (mc.level == null || mc.screen != null || mc.getOverlay() != null) return;
        pendingReload = false;
        if (!reloading.compareAndSet(false, true)) return;
        SmoothAnim.LOGGER.info("[cem] expression-pack auto-reload starting (F3+T)");
        mc.reloadResourcePacks().whenComplete((ok, err) -> {
            if (err != null) SmoothAnim.LOGGER.warn("[cem] expression-pack auto-reload failed: {}", err.toString());
            reloading.set(false);
        });
    }

    private static Set<String> currentExpressionPackIds(PackRepository repo) {
        // Insertion order keeps the logged set in selection order.
        Set<String> ids = new LinkedHashSet<>();
        for (Pack pack : repo.getSelectedPacks()) {
            String id = pack.getId();
            if (isExpressionPackId(id)) ids.add(id);
        }
        return ids;
    }

    static boolean isExpressionPackId(String id) {
        if (id == null || id.isEmpty()) return false;
        String s = id.toLowerCase(Locale.ROOT);
        if (s.contains("fa+")) return true;
        if (s.contains("justexpression")) return true;
        if (s.contains("facial") || s.contains("player_expression")) return true;
        // Ids are lowercased, so "fa" counts only as a separate token bounded by non-letters or
        // the string ends. For example, "file/my_fa" and "fa-pack" match, while "fancy" and "sofa"
        // do not.
        return s.matches(".*(^|[^a-z])fa([^a-z].*|$)");
    }
}

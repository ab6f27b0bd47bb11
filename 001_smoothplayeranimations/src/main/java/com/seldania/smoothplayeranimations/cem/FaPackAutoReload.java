package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.ClientGui;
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
 * Auto-reload resource packs (the F3+T equivalent) when the expression (FA/FA+)
 * resource-pack selection changes from the pack-selection screen, so the player does not
 * have to press F3+T by hand.
 *
 * <p>Timing model:
 * <ul>
 *   <li>When the pack-selection screen opens, only <em>record</em> the FA/FA+ pack-id set the
 *       screen was opened with, or keep the one a pending reload was requested against (do not
 *       reload yet — the selection isn't committed until the screen closes).</li>
 *   <li>The moment the screen closes, compare the committed set to that recording —
 *       only FA/FA+ pack ids are compared, so selecting/deselecting any other pack never triggers
 *       a reload. A difference sets a pending-reload flag, which a later tick drains by
 *       invoking {@code Minecraft.reloadResourcePacks()} once the game is back in-game with no
 *       screen or overlay open.</li>
 * </ul>
 */
public final class FaPackAutoReload {

    /**
     * The previous tick's screen state. Comparing it with the current state detects when the
     * screen opens and when it closes.
     */
    private static boolean wasOnPackScreen;
    private static Set<String> idsAtOpen; // expression-pack ids recorded on screen-open, kept while a reload is pending; null = not yet recorded
    private static boolean pendingReload;
    private static final AtomicBoolean reloading =
            new AtomicBoolean(false);

    private FaPackAutoReload() {}

    /** Client-tick hook. Records on screen-open, diffs + schedules on screen-close, drains the
     *  pending reload once the game is back in-game with no screen open. */
    public static void tick(Minecraft mc) {
        if (mc == null) return;
        boolean onPack = ClientGui.screen(mc) instanceof PackSelectionScreen;

        if (onPack && !wasOnPackScreen) {
            // just opened the pack screen — snapshot the expression-pack ids currently selected
            PackRepository repo = mc.getResourcePackRepository();
            // With no repository the snapshot is empty, so any expression pack selected at close
            // counts as a change. While a reload is pending, the set it was requested against stays.
            if (!pendingReload) idsAtOpen = repo == null ? Set.of() : currentExpressionPackIds(repo);
            // Opening the screen drops a reload that was requested earlier but has not run yet; the
            // next close requests it again unless the set is back to the one kept above.
            pendingReload = false;
        } else if (!onPack && wasOnPackScreen) {
            // just closed the pack screen — compare the committed selection to the snapshot
            PackRepository repo = mc.getResourcePackRepository();
            Set<String> now = repo == null ? Set.of() : currentExpressionPackIds(repo);
            // Set equality ignores order, so reordering expression packs alone never schedules a
            // reload.
            if (idsAtOpen != null && !now.equals(idsAtOpen)) {
                pendingReload = true;
                SmoothAnim.LOGGER.info("[cem] expression pack set changed after pack-screen confirm {}"
                        + " \u2014 reload when back in-game", now);
            }
            if (!pendingReload) idsAtOpen = null;
        }
        wasOnPackScreen = onPack;

        // While a reload is still running, the request waits instead of starting a second one.
        if (pendingReload && !reloading.get()) {
            // hold until the game is in a world with no screen and no overlay open
            if (mc.level != null && ClientGui.screen(mc) == null && !ClientGui.overlayOpen(mc)) {
                // Cleared before the reload starts, so one change triggers at most one reload.
                pendingReload = false;
                if (!reloading.compareAndSet(false, true)) return;
                SmoothAnim.LOGGER.info("[cem] expression-pack auto-reload starting (F3+T)");
                mc.reloadResourcePacks().whenComplete((ok, err) -> {
                    if (err != null) SmoothAnim.LOGGER.warn("[cem] expression-pack auto-reload failed: {}", err.toString());
                    // Reset on success and on failure alike, so a failed reload does not block
                    // later ones.
                    reloading.set(false);
                });
            }
        }
    }

    private static Set<String> currentExpressionPackIds(PackRepository repo) {
        Set<String> ids = new LinkedHashSet<>();
        for (Pack pack : repo.getSelectedPacks()) {
            String id = pack.getId();
            if (isExpressionPackId(id)) ids.add(id);
        }
        return ids;
    }

    /** Match on the lower-cased pack id: "fa+", "justexpression", "facial" or
     *  "player_expression" anywhere, or "fa" as a standalone word (not part of a longer word). */
    static boolean isExpressionPackId(String id) {
        if (id == null || id.isEmpty()) return false;
        String s = id.toLowerCase(Locale.ROOT);
        return s.contains("fa+") || s.contains("justexpression")
                || s.contains("facial") || s.contains("player_expression")
                || s.matches(".*(^|[^a-z])fa([^a-z].*|$)");
    }
}

package com.seldania.smoothplayeranimations.state;

import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.state.content.Anims;
import com.seldania.smoothplayeranimations.state.content.IdleItemAnimations;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Drives the player idle behaviour: fidget planning during the standing-still AFK state and the
 * held-item idle for wielded items, plus the AFK item detection that resets all of it whenever the
 * main-hand item changes.
 *
 * <p>All methods run on the Minecraft tick thread.
 *
 * <p>Timing constants — change the ranges here first:
 * <ul>
 *   <li>{@code ENTER_MIN}/{@code ENTER_MAX}: 60–100 ticks (3–5 s) standing still before idle is entered</li>
 *   <li>{@code WINDOW}: 1 200 ticks (60 s) window divided into fidget slots</li>
 *   <li>Fidget count per window: 2–3</li>
 * </ul>
 */
final class IdleBehaviorController {

    /** Idle-dwell range (ticks): enter idle after standing still this long (3–5s). */
    private static final int ENTER_MIN = 60, ENTER_MAX = 100;
    /** Fidget-scheduling window (ticks): fidgets are spread over this span (~60s). */
    private static final int WINDOW = 1200;

    /**
     * One generator serves the dwell time, window planning and fidget choice.
     */
    private final Random random = new Random();

    private int idleTicks;
    private int enterIdleAt;
    private boolean inIdleState;
    private int windowTick;
    /**
     * Holds trigger ticks in ascending order, because planWindow adds them slot by slot. Only the
     * head is ever compared.
     */
    private final ArrayDeque<Integer> windowTriggers = new ArrayDeque<>();
    private int fidgetTicksLeft;
    private IdleItemAnimations.Entry heldItemIdle;
    private boolean heldItemIntroPlayed;
    private int heldItemIntroTicksLeft;
    private Item afkItemSnapshot;

    IdleBehaviorController() {
        // nextInt(41) gives 0..40, so the dwell is 60..100 ticks inclusive.
        enterIdleAt = ENTER_MIN + random.nextInt(ENTER_MAX - ENTER_MIN + 1);
    }

    /**
     * Tick the fidget/held-item idle state machine. Returns {@code true} when an active fidget or
     * idle animation is still playing and the caller should skip its own base-animation logic to
     * avoid overwriting it. Resets all internal state when {@code eligible} is {@code false}.
     */
    boolean tick(AbstractClientPlayer player, boolean eligible, int fade) {
        if (!eligible) {
            reset();
            return false;
        }
        return handleIdleFidget(player, fade);
    }

    /** Reset all idle state and pick a new dwell time. */
    void reset() {
        idleTicks = 0;
        inIdleState = false;
        windowTriggers.clear();
        fidgetTicksLeft = 0;
        heldItemIdle = null;
        heldItemIntroPlayed = false;
        heldItemIntroTicksLeft = 0;
        afkItemSnapshot = null;
        enterIdleAt = ENTER_MIN + random.nextInt(ENTER_MAX - ENTER_MIN + 1);
    }

    // ---- Idle fidget ----
    // After a short standing-still dwell the player enters idle; during idle, fidgets are scheduled
    // at jittered points spread over each window.

    private boolean handleIdleFidget(AbstractClientPlayer player, int fade) {
        // Returns true while an item idle or a one-shot fidget occupies the base layer.
        SmoothAnimConfig.Animations animCfg = SmoothAnimConfig.get().animations;
        // Held-item idle switched off while one is playing: return to the plain idle and clear state.
        if (heldItemIdle != null && !animCfg.heldItemIdle) {
            PlayerAnimManager.playBase(player, Anims.IDLE, fade);
            reset();
            return false;
        }
        // A running fidget is cut short when its toggle is disabled.
        if (fidgetTicksLeft > 0 && !animCfg.idleSpecial) {
            // The blend back is at least 4 ticks, even when the configured fade is shorter.
            PlayerAnimManager.playBase(player, Anims.IDLE, Math.max(fade, 4));
            fidgetTicksLeft = 0;
            return false;
        }
        // Idle state expires when the main-hand item changes, so the next idle starts over.
        if (inIdleState && player.getMainHandItem().getItem() != afkItemSnapshot) {
            // Items are compared by identity, not by stack. Swapping to another stack of the same
            // item keeps the idle running.
            PlayerAnimManager.playBase(player, Anims.IDLE, fade);
            reset();
            return false;
        }
        // Held-item idle: count down the intro, then switch to the loop.
        if (heldItemIdle != null) {
            // The intro countdown runs only while ticks remain and the intro has not finished.
            // Once the intro is marked played, this branch just holds the base layer.
            if (!heldItemIntroPlayed && heldItemIntroTicksLeft > 0) {
                heldItemIntroTicksLeft--;
                if (heldItemIntroTicksLeft == 0) {
                    if (PlayerAnimManager.getAnimation(heldItemIdle.loop()) != null) {
                        // If the loop clip is missing, nothing new is played, but the intro is
                        // still marked played so the countdown stops.
                        PlayerAnimManager.playBaseKeyframe(player, heldItemIdle.loop(), 2);
                    }
                    heldItemIntroPlayed = true;
                }
            }
            // The caller's base logic stays suppressed for as long as a held-item idle is active.
            return true;
        }
        if (fidgetTicksLeft > 0) {
            fidgetTicksLeft--;
            int blend = Math.max(fade, 4);
            // Start blending back to the plain idle so it is fully in when the fidget ends.
            if (fidgetTicksLeft == blend) {
                PlayerAnimManager.playBase(player, Anims.IDLE, blend);
            }
            // Returns false on the tick the countdown reaches 0, so the caller resumes its base
            // animation that same tick.
            return fidgetTicksLeft > 0;           // true while the fidget is playing
        }
        // Count the standing-still dwell before entering idle.
        if (!inIdleState) {
            idleTicks++;
            if (idleTicks >= enterIdleAt) {
                inIdleState = true;
                // Remember the held item; a held-item idle replaces fidget scheduling.
                afkItemSnapshot = player.getMainHandItem().getItem();
                // A started held-item idle never calls planWindow, so no fidget triggers exist
                // while it plays.
                if (tryStartHeldItemIdle(player, fade)) {
                    return true;
                }
                planWindow();
            }
            return false;
        }
        // Never start a new fidget while the toggle is off.
        if (!SmoothAnimConfig.get().animations.idleSpecial) return false;
        windowTick++;
        // At most one trigger fires per tick.
        if (!windowTriggers.isEmpty() && windowTick >= windowTriggers.peekFirst()) {
            windowTriggers.pollFirst();
            tryPlayFidget(player, fade);
        }
        // Every trigger is below WINDOW (the last slot ends at WINDOW - margin - 1), so none is
        // lost when the window is replanned.
        if (windowTick >= WINDOW) planWindow();
        return false;
    }

    private void planWindow() {
        // Split the window into equal slots with one trigger at a random point in each, kept
        // away from the slot edges so fidgets never pile together.
        windowTick = 0;
        windowTriggers.clear();
        // Two slots: segment 600, margin 60, span 480, giving triggers in 60..539 and 660..1139.
        // Three slots: segment 400, triggers in 60..339, 460..739 and 860..1139. Adjacent triggers
        // are always at least 2 * margin = 120 ticks apart.
        int count = 2 + random.nextInt(2);       // 2–3 fidget slots per window
        int segment = WINDOW / count;
        // Capping the margin at a quarter of the segment keeps the span at half the segment or
        // more.
        int margin = Math.min(60, segment / 4);  // keep up to 3 s clear of both slot edges
        for (int i = 0; i < count; i++) {
            int segStart = i * segment + margin;
            int span = segment - 2 * margin;
            // The guard avoids nextInt(0), which throws.
            int t = segStart + (span > 0 ? random.nextInt(span) : 0);
            windowTriggers.add(t);
        }
    }

    /** Entering AFK with an item-specific idle uses that loop instead of ordinary fidget scheduling. */
    private boolean tryStartHeldItemIdle(AbstractClientPlayer player, int fade) {
        if (!SmoothAnimConfig.get().animations.heldItemIdle) return false;
        Item item = player.getMainHandItem().getItem();
        IdleItemAnimations.Entry e = IdleItemAnimations.forItem(item);
        if (e == null) return false;
        heldItemIdle = e;
        int blend = Math.max(fade, 4);
        if (PlayerAnimManager.getAnimation(e.intro()) != null) {
            PlayerAnimManager.playBaseKeyframe(player, e.intro(), blend);
            heldItemIntroPlayed = false;
            // Ticks until the intro's end (16 if it cannot be measured), counted down in
            // handleIdleFidget before the loop starts.
            heldItemIntroTicksLeft = PlayerAnimManager.animationEndTick(e.intro(), 16);
        } else if (PlayerAnimManager.getAnimation(e.loop()) != null) {
            PlayerAnimManager.playBaseKeyframe(player, e.loop(), blend);
            // No intro clip exists, so the loop plays at once.
            heldItemIntroPlayed = true;           // no intro — the loop is the whole idle
        } else {
            // Clearing the entry matters: handleIdleFidget treats a non-null entry as an active
            // held-item idle.
            heldItemIdle = null;                  // clip missing → fall through to the fidget path
            return false;
        }
        return true;
    }

    private boolean tryPlayFidget(AbstractClientPlayer player, int fade) {
        // Only clips that are actually registered are candidates.
        List<Identifier> available = new ArrayList<>();
        for (Identifier id : Anims.IDLE_SPECIALS) {
            if (PlayerAnimManager.getAnimation(id) != null) available.add(id);
        }
        if (available.isEmpty()) return false;
        Identifier chosen = available.get(random.nextInt(available.size()));
        // Play on the base layer with at least 4 ticks of fade-in; the plain idle is blended back
        // in before the fidget ends (see above).
        int blend = Math.max(SmoothAnimConfig.get().general.smoothness, 4);
        PlayerAnimManager.playBaseKeyframe(player, chosen, blend);
        int len = PlayerAnimManager.animationLengthTicks(chosen, 40);
        // The floor keeps the countdown above the blend point even for very short or unmeasured
        // clips. For example, a 2-tick clip with a blend of 4 holds for 6 ticks.
        fidgetTicksLeft = Math.max(len, blend + 2);
        return true;
    }
}

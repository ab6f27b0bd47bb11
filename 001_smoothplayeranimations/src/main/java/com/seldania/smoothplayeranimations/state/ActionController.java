package com.seldania.smoothplayeranimations.state;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.AnimSpec;
import com.seldania.smoothplayeranimations.anim.BoneGroups;
import com.seldania.smoothplayeranimations.anim.CarryOnCompat;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.pose.LanternItems;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules;
import com.seldania.smoothplayeranimations.state.content.ToolAnimations;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.ChargedProjectiles;

/**
 * Chooses the upper-body mode each tick from carry state, swings, releases, item use, swaps and
 * hold rules. Fields carry state from one tick to the next, so one instance should see consecutive
 * ticks of a single player.
 */
public final class ActionController {

    /**
     * Refreshed on every tick an action is active; releaseIfExpired counts it down.
     */
    private static final int ATTACK_HOLD_TICKS = 8;
    private static final Identifier CARRY_ON_HOLD = SmoothAnim.id("carryon_hold");
    private static final Identifier SWAP_HANDS = SmoothAnim.id("swap_hands");
    private static final int RELEASE_PLAY_TICKS = 6;
    private static final float TOOL_SWING_ATTACK_TICKS = 1.5F;
    private static final int FULL_FADE_CYCLE = 10;
    private static final int EXIT_FADE_DIVISOR = 5;

    private int holdTicks;
    private boolean weHoldUpper;
    private Identifier currentUseAnim;
    private boolean currentUseMirror;
    // Non-null when the off-hand body animation is also playing as an additive blend on top of
    // currentUseAnim. Names the overlay so idempotency checks can compare both layers at once.
    private Identifier currentOffHoldAnim;
    private boolean currentOffHoldMirror;
    private boolean miningAnimActive;

    private ItemUseAnimation lastUseAction;
    private InteractionHand lastUseHand;
    private int chargeTicks;
    private boolean lastMainCrossbowCharged;
    private boolean lastOffhandCrossbowCharged;
    private ItemStack lastMainCrossbowStack = ItemStack.EMPTY;
    private ItemStack lastOffhandCrossbowStack = ItemStack.EMPTY;
    private int releaseTicksLeft;
    private ItemUseAnimation releaseAction;
    private ItemStack prevMainHand = ItemStack.EMPTY;
    private ItemStack prevOffHand = ItemStack.EMPTY;
    private int swapTicks;

    /**
     * The keys also decide what counts as a charge use in handleToolSwing. EAT and DRINK share one
     * animation.
     */
    private static final Map<ItemUseAnimation, Identifier> USE_ANIMATIONS = new EnumMap<>(ItemUseAnimation.class);
    /**
     * Only bow and trident have use-based releases; the crossbow is handled separately below.
     */
    private static final Map<ItemUseAnimation, Identifier> RELEASE_ANIMATIONS = new EnumMap<>(ItemUseAnimation.class);
    private static final Identifier RELEASE_CROSSBOW;
    private static final Identifier HOLD_LANTERN;
    private static final Identifier HOLD_LANTERN_BOTH;

    static {
        USE_ANIMATIONS.put(ItemUseAnimation.BOW, SmoothAnim.id("use_bow"));
        USE_ANIMATIONS.put(ItemUseAnimation.BLOCK, SmoothAnim.id("use_shield"));
        USE_ANIMATIONS.put(ItemUseAnimation.CROSSBOW, SmoothAnim.id("use_crossbow"));
        USE_ANIMATIONS.put(ItemUseAnimation.TRIDENT, SmoothAnim.id("use_trident_throw"));
        USE_ANIMATIONS.put(ItemUseAnimation.SPEAR, SmoothAnim.id("use_spear"));
        USE_ANIMATIONS.put(ItemUseAnimation.SPYGLASS, SmoothAnim.id("use_spyglass"));
        USE_ANIMATIONS.put(ItemUseAnimation.TOOT_HORN, SmoothAnim.id("toot_horn"));
        USE_ANIMATIONS.put(ItemUseAnimation.EAT, SmoothAnim.id("eating"));
        USE_ANIMATIONS.put(ItemUseAnimation.DRINK, SmoothAnim.id("eating"));
        USE_ANIMATIONS.put(ItemUseAnimation.BRUSH, SmoothAnim.id("brush"));

        RELEASE_ANIMATIONS.put(ItemUseAnimation.BOW, SmoothAnim.id("release_bow"));
        RELEASE_ANIMATIONS.put(ItemUseAnimation.TRIDENT, SmoothAnim.id("release_trident"));
        // The crossbow release is detected from its charged state rather than the use action.
        RELEASE_CROSSBOW = SmoothAnim.id("release_crossbow");

        // Built-in lantern hold animations, used while the lantern arm animation is enabled.
        HOLD_LANTERN = SmoothAnim.id("hold_lantern");
        HOLD_LANTERN_BOTH = SmoothAnim.id("hold_lantern_both");
    }

    /**
     * The fade is requested only when something was live, but the state is reset either way, so a
     * second call does nothing visible. Zeroing releaseTicksLeft means any clear also ends a
     * release window.
     */
    private void clearUpperPlayback(AbstractClientPlayer player, int fadeTransitionTicks) {
        // Fade out whatever upper-layer playback is live and forget all hold state.
        if (weHoldUpper || miningAnimActive || currentUseAnim != null) {
            PlayerAnimManager.clearUpper(player, fadeTransitionTicks);
        }
        weHoldUpper = false;
        miningAnimActive = false;
        currentUseAnim = null;
        currentUseMirror = false;
        forgetOffHold();
        holdTicks = 0;
        releaseTicksLeft = 0;
        releaseAction = null;
    }

    private void forgetOffHold() {
        currentOffHoldAnim = null;
        currentOffHoldMirror = false;
    }

    private void resetActionObservation() {
        lastUseAction = null;
        lastUseHand = null;
        chargeTicks = 0;
        lastMainCrossbowCharged = false;
        lastOffhandCrossbowCharged = false;
        lastMainCrossbowStack = ItemStack.EMPTY;
        lastOffhandCrossbowStack = ItemStack.EMPTY;
        prevMainHand = ItemStack.EMPTY;
        prevOffHand = ItemStack.EMPTY;
        swapTicks = 0;
    }


    /**
     * Uses a 2-tick fade.
     */
    public void forceRelease(AbstractClientPlayer player) {
        forceRelease(player, 2);
    }

    /**
     * Clears playback and the per-tick observation together, so the next tick starts with nothing
     * held, charged or swapped.
     */
    public void forceRelease(AbstractClientPlayer player, int fadeTransitionTicks) {
        clearUpperPlayback(player, fadeTransitionTicks);
        resetActionObservation();
    }

    private static int actionFade() {
        // Fade duration for action-state transitions, taken from the smoothness setting.
        return SmoothAnimConfig.get().general.smoothness;
    }

    /**
     * Fade-out duration for a finished tool swing {@code anim}. Swings lasting at least
     * {@link #FULL_FADE_CYCLE} ticks use the full {@link #actionFade()}; shorter ones are scaled
     * down by {@link #EXIT_FADE_DIVISOR} and clamped to {@code [1, actionFade]}.
     */
    private int scaledToolFade(Identifier anim) {
        int full = actionFade();
        // A null anim is treated as a 6-tick cycle.
        int cycle = anim != null ? PlayerAnimManager.animationEndTick(anim, 6) : 6;
        if (cycle >= FULL_FADE_CYCLE) {
            return full;
        }
        // For example, a 6-tick swing gives round(6 / 5) = 1 and an 8-tick one round(1.6) = 2,
        // both capped by actionFade. Swings of 10 ticks or more take actionFade unchanged.
        int scaled = Math.round(cycle / (float) EXIT_FADE_DIVISOR);
        return Math.max(1, Math.min(full, scaled));
    }

    private UpperBodyMode handleProjectileRelease(AbstractClientPlayer player) {
        ItemStack mainStack = player.getMainHandItem();
        ItemStack offhandStack = player.getOffhandItem();
        boolean mainChargedNow = isCrossbowCharged(mainStack);
        boolean offhandChargedNow = isCrossbowCharged(offhandStack);
        // While a release is counting down, charge tracking still advances, so the tick after the
        // window compares against fresh state. If the action was disabled meanwhile, the release
        // is cleared at once and detection runs again.
        if (releaseTicksLeft > 0) {
            if (releaseAction != null && useActionEnabled(releaseAction)) {
                releaseTicksLeft--;
                updateChargeTracking(player, mainStack, offhandStack, mainChargedNow, offhandChargedNow);
                return UpperBodyMode.OURS;
            }
            clearUpperPlayback(player, actionFade());
        }

        Identifier releaseAnim = null;
        ItemUseAnimation detectedReleaseAction = null;
        boolean releaseMirror = false;

        // Last tick's use action, hand and charge count are copied before updateChargeTracking
        // overwrites them. A bow or trident release only shows as "was using last tick, not using
        // now".
        ItemUseAnimation releasingAction = lastUseAction;
        InteractionHand releasingHand = lastUseHand;
        int releasingChargeTicks = chargeTicks;

        // A crossbow that was charged last tick and has fired since plays the crossbow release.
        boolean mainCrossbowFired = ActionLogic.crossbowFired(
                lastMainCrossbowCharged, mainChargedNow, lastMainCrossbowStack, mainStack, mainStack.getItem() instanceof CrossbowItem);
        boolean offhandCrossbowFired = ActionLogic.crossbowFired(
                lastOffhandCrossbowCharged, offhandChargedNow, lastOffhandCrossbowStack, offhandStack, offhandStack.getItem() instanceof CrossbowItem);
        if ((mainCrossbowFired || offhandCrossbowFired)
                && useActionEnabled(ItemUseAnimation.CROSSBOW)
                && PlayerAnimManager.getAnimation(RELEASE_CROSSBOW) != null) {
            releaseAnim = RELEASE_CROSSBOW;
            detectedReleaseAction = ItemUseAnimation.CROSSBOW;
            // When both crossbows fired on the same tick, the main hand decides the mirror.
            InteractionHand hand = mainCrossbowFired ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            releaseMirror = PlayerAnimManager.mirrorForHand(player, hand);
        }

        Identifier wanted = releasingAction == null ? null : RELEASE_ANIMATIONS.get(releasingAction);
        // This runs only when no crossbow fired, so a crossbow release wins over a bow or trident
        // release on the same tick. The charge threshold passed depends only on whether the
        // released action was a bow.
        if (releaseAnim == null
                && !player.isUsingItem()
                && wanted != null
                && releasingChargeTicks >= ActionLogic.minimumReleaseTicks(releasingAction == ItemUseAnimation.BOW)
                && useActionEnabled(releasingAction)
                && PlayerAnimManager.getAnimation(wanted) != null) {
            releaseAnim = wanted;
            detectedReleaseAction = releasingAction;
            releaseMirror = PlayerAnimManager.mirrorForHand(player, releasingHand);
        }

        // Track charge state for the next tick before returning.
        updateChargeTracking(player, mainStack, offhandStack, mainChargedNow, offhandChargedNow);

        // A release uses a fixed 2-tick fade rather than actionFade.
        if (releaseAnim != null) {
            PlayerAnimManager.play(player, AnimSpec.on(releaseAnim, PlayerAnimManager.Layer.UPPER), 2, releaseMirror);
            currentUseAnim = releaseAnim;
            currentUseMirror = releaseMirror;
            forgetOffHold();
            weHoldUpper = true;
            // Hold the short release pose for 6 ticks before letting the upper body fall through.
            releaseTicksLeft = RELEASE_PLAY_TICKS;
            // With RELEASE_PLAY_TICKS at 6, this handler claims the six following ticks. At zero
            // it stops claiming, but the release stays in currentUseAnim, so the fallback in tick
            // clears it unless another handler replaced it.
            releaseAction = detectedReleaseAction;
            return UpperBodyMode.OURS;
        }
        return null;
    }

    /**
     * This is the only place charge state advances. chargeTicks counts consecutive ticks of the
     * same action in the same hand: 1 on the first tick, back to 1 when either changes, and 0
     * while not using. Ticks claimed earlier by carry-on or a tool swing leave the tracked state
     * as it was.
     */
    private void updateChargeTracking(AbstractClientPlayer player, ItemStack mainStack, ItemStack offhandStack,
                                      boolean mainCharged, boolean offhandCharged) {
        if (player.isUsingItem()) {
            ItemUseAnimation action = player.getUseItem().getUseAnimation();
            InteractionHand hand = player.getUsedItemHand();
            if (action == lastUseAction && hand == lastUseHand) {
                chargeTicks++;
            } else {
                lastUseAction = action;
                lastUseHand = hand;
                chargeTicks = 1;
            }
        } else {
            lastUseAction = null;
            lastUseHand = null;
            chargeTicks = 0;
        }
        lastMainCrossbowCharged = mainCharged;
        lastOffhandCrossbowCharged = offhandCharged;
        lastMainCrossbowStack = mainStack;
        lastOffhandCrossbowStack = offhandStack;
    }

    /**
     * Non-crossbows are never charged; a missing or empty projectile component means unloaded.
     */
    private static boolean isCrossbowCharged(ItemStack stack) {
        if (!(stack.getItem() instanceof CrossbowItem)) return false;
        ChargedProjectiles comp = stack.get(DataComponents.CHARGED_PROJECTILES);
        return comp != null && !comp.isEmpty();
    }

    public UpperBodyMode tick(AbstractClientPlayer player, PlayerSnapshot snapshot) {
        // Note hand swaps once per tick, before anything reads the hand stacks.
        noteHandSwap(player);
        // Handlers run in priority order and the first non-null mode wins. Carry-on outranks tool
        // swings, which outrank releases, item use, a loaded crossbow, the swap window and hold
        // rules, and later handlers do not run that tick.
        UpperBodyMode m;
        if ((m = handleCarryOn(player)) != null) return m;
        if ((m = handleToolSwing(player, snapshot)) != null) return m;
        if ((m = handleProjectileRelease(player)) != null) return m;
        if ((m = handleItemUse(player)) != null) return m;
        if ((m = handleCrossbowReady(player)) != null) return m;
        if ((m = handleSwapHands(player)) != null) return m;
        if ((m = handleHoldRule(player, snapshot)) != null) return m;

        // Apply the map hold before handleUniversalYield so the yield check doesn't
        // strip the map-hold overlay.
        if ((m = handleMapHold(player)) != null) return m;
        // Default-state fallback: if currentUseAnim still points at a hold from a prior tick that
        // no handler claimed this tick, release it.
        if (currentUseAnim != null) {
            releaseIfHolding(player);
        }
        return handleUniversalYield(player, snapshot);
    }

    /**
     * Shared tail of an action handler: when the item carries a real upper-body entry,
     * (re)play it if not already playing; otherwise release any current hold and return the
     * supplied {@code noAnimFallback} (or YIELD when the action is disabled). {@code holdTicks}
     * is reset to {@link #ATTACK_HOLD_TICKS} on every active tick so
     * {@link #handleUniversalYield} doesn't time the hold out.
     */
    private UpperBodyMode playHoldIfAvailableElse(AbstractClientPlayer player, Identifier anim, boolean mirror,
                                                  boolean enabled, UpperBodyMode noAnimFallback) {
        // A registered animation is replayed only when it or its mirror changed, or when an
        // off-hand overlay is active; replaying collapses a dual hold back to one animation.
        if (enabled && anim != null && PlayerAnimManager.getAnimation(anim) != null) {
            if (!anim.equals(currentUseAnim) || mirror != currentUseMirror
                    || currentOffHoldAnim != null) {
                PlayerAnimManager.play(player,
                        AnimSpec.on(anim, PlayerAnimManager.Layer.UPPER), actionFade(), mirror);
                currentUseAnim = anim;
                currentUseMirror = mirror;
                forgetOffHold();
                weHoldUpper = true;
            }
            holdTicks = ATTACK_HOLD_TICKS;
            return UpperBodyMode.OURS;
        }
        // A disabled action always yields, whatever fallback is given. An enabled action with no
        // registered animation drops any current hold and returns the fallback.
        releaseIfHolding(player);
        return enabled ? noAnimFallback : UpperBodyMode.YIELD;
    }

    private UpperBodyMode handleCarryOn(AbstractClientPlayer player) {
        if (!CarryOnCompat.isCarrying(player)) return null;

        // Carrying without a pose: drop our carry hold and leave the arms free.
        if (!CarryOnCompat.shouldPose(player)) {
            if (CARRY_ON_HOLD.equals(currentUseAnim)) {
                releaseIfHolding(player);
            }
            return UpperBodyMode.FREE;
        }

        // Start the carry-hold animation unless it is already the sole upper-body playback.
        if (!CARRY_ON_HOLD.equals(currentUseAnim) || currentOffHoldAnim != null) {
            PlayerAnimManager.playCarryOnHold(player, actionFade());
            currentUseAnim = CARRY_ON_HOLD;
            currentUseMirror = false;
            forgetOffHold();
            weHoldUpper = true;
            // Cleared so that a swing starting after the carry ends is replayed rather than taken
            // as already running.
            miningAnimActive = false;
        }
        holdTicks = ATTACK_HOLD_TICKS;
        return UpperBodyMode.OURS;
    }

    /**
     * Detect a main-hand/off-hand swap by comparing the current stacks against last tick's,
     * and arm a brief {@link #swapTicks} window.
     */
    private void noteHandSwap(AbstractClientPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // A swap means each hand now holds exactly what the other held last tick. Identical stacks
        // in both hands, or two empty hands, would pass that test trivially, so both are excluded.
        boolean swapped = ItemStack.matches(prevMainHand, off) && ItemStack.matches(prevOffHand, main)
                && !ItemStack.matches(prevMainHand, prevOffHand)
                && (!prevMainHand.isEmpty() || !prevOffHand.isEmpty());
        // Only arm the overlay when the swap-hands animation is actually enabled.
        if (swapped && SmoothAnimConfig.get().animations.swapHands
                && !player.isUsingItem()) {
            // Arms a 7-tick window. handleSwapHands returns OURS for six ticks and clears on the
            // seventh. The count only drops on ticks that reach that handler, so item use, a
            // release or a loaded crossbow pauses it.
            swapTicks = 7;
        }
        // Copies keep last tick's contents even if the held stack changes in place. They are
        // replaced only when the contents differ.
        if (!ItemStack.matches(prevMainHand, main)) prevMainHand = main.copy();
        if (!ItemStack.matches(prevOffHand, off)) prevOffHand = off.copy();
    }

    /**
     * Play the brief swap-hands animation on the upper layer while the swap window is live,
     * clearing it once the window elapses.
     */
    private UpperBodyMode handleSwapHands(AbstractClientPlayer player) {
        // A mid-window flip to disabled cancels the window.
        if (!SmoothAnimConfig.get().animations.swapHands) {
            swapTicks = 0;
            return null;
        }
        if (swapTicks <= 0) {
            return null;
        }
        // The swap animation starts once per window; later ticks only count down.
        if (!SWAP_HANDS.equals(currentUseAnim)) {
            PlayerAnimManager.playSwapHands(player, 2);
            currentUseAnim = SWAP_HANDS;
            currentUseMirror = false;
            forgetOffHold();
            weHoldUpper = true;
            miningAnimActive = false;
        }
        swapTicks--;
        if (swapTicks > 0) {
            return UpperBodyMode.OURS;
        }
        // Window elapsed: clear the swap animation.
        clearUpperPlayback(player, 2);
        return null;
    }

    /**
     * Play our own swing animation for the swinging hand's item while swinging (or while using
     * a main-hand item that isn't a charge use), and fade it out once the swing ends.
     */
    private UpperBodyMode handleToolSwing(AbstractClientPlayer player, PlayerSnapshot snapshot) {
        boolean swinging = PlayerAnimManager.isSwinging(player);
        // When not swinging, the main hand supplies the mirror and the item lookup.
        InteractionHand swingHand = swinging && PlayerAnimManager.swingHand(player) == InteractionHand.OFF_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        boolean swingMirror = PlayerAnimManager.mirrorForHand(player, swingHand);

        // Uses whose animation has an entry in USE_ANIMATIONS are left to handleItemUse. Any other
        // main-hand use counts as tool action and can drive the swing animation.
        boolean rightClickIsChargeUse = player.isUsingItem()
                && USE_ANIMATIONS.containsKey(player.getUseItem().getUseAnimation());
        boolean usingMainHand = player.isUsingItem()
                && player.getUsedItemHand() == InteractionHand.MAIN_HAND
                && !rightClickIsChargeUse;

        // The held item is read from the swinging hand.
        ToolAnimations.ResolvedSwing swing = ToolAnimations.resolveSwing(
                swingHand == InteractionHand.OFF_HAND ? player.getOffhandItem() : player.getMainHandItem());
        AnimSpec swingSpec = swing.spec();
        Identifier ourSwing = swing.animation();
        boolean catEnabled = swing.enabled();
        boolean haveOwnSwing = ourSwing != null && catEnabled
                && PlayerAnimManager.getAnimation(ourSwing) != null;

        boolean toolActing = swinging || usingMainHand;
        boolean yieldSwingToBC = snapshot.bcOwnsArms;
        if (toolActing && haveOwnSwing && !yieldSwingToBC) {
            // Only (re)start the swing when it isn't already playing for this hand; re-firing
            // every tick would restart it from the beginning.
            if (!miningAnimActive
                    || !ourSwing.equals(currentUseAnim)
                    || swingMirror != currentUseMirror) {
                // Upper-layer swings are scoped to the arm bones.
                Set<String> armsOverride = swingSpec.layer() == PlayerAnimManager.Layer.UPPER
                        ? BoneGroups.ARMS : null;
                PlayerAnimManager.playAdditiveAttack(player, swingSpec.layer(), ourSwing, TOOL_SWING_ATTACK_TICKS, armsOverride, swingMirror);
                miningAnimActive = true;
                weHoldUpper = true;
                currentUseAnim = ourSwing;
                currentUseMirror = swingMirror;
                forgetOffHold();
            }
            return UpperBodyMode.OURS;
        }

        // No swing: if we were just swinging, fade the swing out.
        if (miningAnimActive) {
            // currentUseAnim is still the swing here, so it sizes the fade.
            PlayerAnimManager.clearUpper(player, scaledToolFade(currentUseAnim));
            miningAnimActive = false;
            weHoldUpper = false;
            currentUseAnim = null;
            forgetOffHold();
        }
        // BC owns the arms: yield the upper body.
        if (toolActing && yieldSwingToBC) {
            return UpperBodyMode.YIELD;
        }
        // Swinging without an own swing animation: leave the arms free, or yield when the
        // category is disabled.
        if (swinging && !haveOwnSwing) {
            // The hold countdown keeps running here, so an earlier hold can still expire while
            // swinging without an own animation.
            releaseIfExpired(player);
            return catEnabled ? UpperBodyMode.FREE : UpperBodyMode.YIELD;
        }
        return null;
    }

    private UpperBodyMode handleItemUse(AbstractClientPlayer player) {
        if (!player.isUsingItem()) return null;
        InteractionHand hand = player.getUsedItemHand();
        boolean mirror = PlayerAnimManager.mirrorForHand(player, hand);

        // An item USE rule takes precedence over the built-in use-action animations.
        ItemAnimationRules.Rule useRule =
                ItemAnimationRules.match(player.getUseItem(), ItemAnimationRules.Type.USE);
        if (useRule != null) {
            return playHoldIfAvailableElse(player, useRule.animation(), mirror, useRule.enabled(),
                    UpperBodyMode.FREE);
        }

        ItemUseAnimation action = player.getUseItem().getUseAnimation();
        Identifier wanted = USE_ANIMATIONS.get(action);
        return playHoldIfAvailableElse(player, wanted, mirror, useActionEnabled(action), UpperBodyMode.FREE);
    }

    private UpperBodyMode handleCrossbowReady(AbstractClientPlayer player) {
        ItemStack mainStack = player.getMainHandItem();
        ItemStack offhandStack = player.getOffhandItem();
        boolean mainCharged = isCrossbowCharged(mainStack);
        boolean offhandCharged = isCrossbowCharged(offhandStack);
        if (!mainCharged && !offhandCharged) return null;
        if (!useActionEnabled(ItemUseAnimation.CROSSBOW)) return null;

        // Prefer main hand; fall back to offhand if only offhand is loaded.
        InteractionHand hand = mainCharged ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // Passes true because the crossbow toggle was tested above. With no registered
        // hold_crossbow animation, the upper body yields.
        return playHoldIfAvailableElse(player, SmoothAnim.id("hold_crossbow"),
                PlayerAnimManager.mirrorForHand(player, hand), true, UpperBodyMode.YIELD);
    }

    private UpperBodyMode handleHoldRule(AbstractClientPlayer player, PlayerSnapshot snapshot) {
        // Hold rules stay out while BC owns the arms.
        if (snapshot.bcOwnsArms) return null;
        HoldMatch main = matchHold(player, player.getMainHandItem(), false);
        HoldMatch off = matchHold(player, player.getOffhandItem(), true);

        // Built-in lantern holds only apply while the lantern arm animation is enabled; the
        // other hand keeps its own rule.
        SmoothAnimConfig config = SmoothAnimConfig.get();
        // Only built-in lantern holds depend on the lantern toggle. A rule mapping a lantern to
        // any other animation is kept.
        if (main != null && main.builtInLantern && !config.procedural.lanternAnimation) main = null;
        if (off != null && off.builtInLantern && !config.procedural.lanternAnimation) off = null;
        if (main == null && off == null) return null;
        boolean anyLantern = (main != null && main.builtInLantern)
                || (off != null && off.builtInLantern);
        if (anyLantern && config.general.letOthersControlArms
                && PlayerAnimManager.armsOwnedExternally(player, snapshot.bcOwnsArms)) {
            // Another owner controls the arms: release our overlay and yield the upper body.
            releaseIfHolding(player);
            return UpperBodyMode.YIELD;
        }
        // Idempotency fast-path: the same dual hold (both hands, both mirrors) is already playing.
        if (main != null && off != null
                && main.enabled && off.enabled
                && currentOffHoldAnim != null
                && main.animation.equals(currentUseAnim) && main.mirror == currentUseMirror
                && off.animation.equals(currentOffHoldAnim) && off.mirror == currentOffHoldMirror) {
            holdTicks = ATTACK_HOLD_TICKS;
            return UpperBodyMode.OURS;
        }
        // Both hands hold enabled built-in lanterns: use the combined two-lantern hold.
        if (main != null && off != null && main.builtInLantern && off.builtInLantern
                && PlayerAnimManager.getAnimation(HOLD_LANTERN_BOTH) != null
                && main.enabled && off.enabled) {
            return playHoldIfAvailableElse(player, HOLD_LANTERN_BOTH, false, true, UpperBodyMode.FREE);
        }
        // Both hands carry enabled one-handed holds: play both additively on the arms.
        if (main != null && off != null
                && main.enabled && off.enabled
                && PlayerAnimManager.isOneHandedHold(main.animation)
                && PlayerAnimManager.isOneHandedHold(off.animation)) {
            return playDualHold(player, main, off);
        }
        // Otherwise pick one hand: an enabled main hold, then an enabled off-hand hold, then
        // whichever rule exists.
        HoldMatch chosen = (main != null && main.enabled) ? main
                : (off != null && off.enabled) ? off
                : (main != null) ? main
                : off;
        return playHoldIfAvailableElse(player, chosen.animation, chosen.mirror, chosen.enabled, UpperBodyMode.FREE);
    }

    /** Resolved hand-hold candidate: the rule's animation, the hand's mirror flag, the rule's
     *  enabled toggle, and whether it is the built-in lantern hold. */
    private record HoldMatch(Identifier animation, boolean mirror, boolean enabled, boolean builtInLantern) {}

    /**
     * Resolve one hand's HOLD rule, or {@code null} when the stack has none.
     */
    private HoldMatch matchHold(AbstractClientPlayer player, ItemStack stack, boolean offHand) {
        ItemAnimationRules.Rule holdRule = ItemAnimationRules.match(stack, ItemAnimationRules.Type.HOLD);
        if (holdRule == null) return null;
        Identifier animation = holdRule.animation();
        // Built-in only when the item is a lantern and the rule points at HOLD_LANTERN.
        boolean builtInLantern = isLantern(stack) && HOLD_LANTERN.equals(animation);
        // Disabled rules are returned too; the caller decides whether to use them.
        boolean mirror = PlayerAnimManager.mirrorForHand(player, offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        return new HoldMatch(animation, mirror, holdRule.enabled(), builtInLantern);
    }

    /** Dual one-handed hold: main-hand and off-hand holds played together additively on the
     *  arm bones of the upper layer. */
    private UpperBodyMode playDualHold(AbstractClientPlayer player, HoldMatch main, HoldMatch off) {
        // Re-play only when either hand's animation or mirror flag changed.
        if (!main.animation.equals(currentUseAnim) || main.mirror != currentUseMirror
                || !Objects.equals(off.animation, currentOffHoldAnim)
                || off.mirror != currentOffHoldMirror) {
            // Animation registration is not checked here, unlike the single-hand path.
            PlayerAnimManager.playDualAdditive(player,
                    PlayerAnimManager.Layer.UPPER,
                    main.animation, main.mirror,
                    off.animation, off.mirror,
                    actionFade(),
                    BoneGroups.ARMS);
            currentUseAnim = main.animation;
            currentUseMirror = main.mirror;
            currentOffHoldAnim = off.animation;
            currentOffHoldMirror = off.mirror;
            weHoldUpper = true;
        }
        holdTicks = ATTACK_HOLD_TICKS;
        return UpperBodyMode.OURS;
    }

    private static boolean isLantern(ItemStack stack) {
        return LanternItems.isLantern(stack);
    }

    private UpperBodyMode handleMapHold(AbstractClientPlayer player) {
        SmoothAnimConfig.Tools cfgTools = SmoothAnimConfig.get().tools;
        boolean holdingMap = player.getMainHandItem().getItem() instanceof MapItem
                || player.getOffhandItem().getItem() instanceof MapItem;
        if (holdingMap && cfgTools.map) {
            // Unmirrored regardless of which hand holds the map. A missing hold_map animation
            // yields.
            return playHoldIfAvailableElse(player, SmoothAnim.id("hold_map"), false, true, UpperBodyMode.YIELD);
        }
        return null;
    }

    private UpperBodyMode handleUniversalYield(AbstractClientPlayer player, PlayerSnapshot snapshot) {
        // When the user lets other mods control the arms and something else owns them, yield.
        boolean yieldCfg = SmoothAnimConfig.get().general.letOthersControlArms;
        if (yieldCfg && PlayerAnimManager.armsOwnedExternally(player, snapshot.bcOwnsArms)) {
            releaseIfExpired(player);
            return UpperBodyMode.YIELD;
        }

        releaseIfExpired(player);

        // OURS while an overlay is held, FREE once nothing is held.
        return weHoldUpper ? UpperBodyMode.OURS : UpperBodyMode.FREE;
    }

    /**
     * With holdTicks at ATTACK_HOLD_TICKS (8), a hold survives eight calls after its last active
     * tick and is cleared on the ninth.
     */
    private void releaseIfExpired(AbstractClientPlayer player) {
        if (!weHoldUpper) return;
        if (holdTicks > 0) {
            holdTicks--;
            return;
        }
        clearUpperPlayback(player, actionFade());
    }

    private void releaseIfHolding(AbstractClientPlayer player) {
        // Unconditional clear.
        clearUpperPlayback(player, actionFade());
    }


    /**
     * Per-action gate against the user's {@code tools} toggles. Actions without a toggle
     * are enabled.
     */
    private static boolean useActionEnabled(ItemUseAnimation action) {
        SmoothAnimConfig.Tools t = SmoothAnimConfig.get().tools;
        return switch (action) {
            case BOW -> t.bow;
            case CROSSBOW -> t.crossbow;
            case BLOCK -> t.shield;
            case TRIDENT -> t.tridentThrow;
            case SPEAR -> t.spear;
            case EAT, DRINK -> t.eating;
            case SPYGLASS -> t.spyglass;
            case TOOT_HORN -> t.tootHorn;
            case BRUSH -> t.brush;
            default -> true;
        };
    }

}

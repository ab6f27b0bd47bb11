/*
 * Registers three per-player animation layers with the player animation library and decides what
 * plays on each. The lower-body layer sits at the configured base priority. The lean layer sits
 * one above it and holds a pose composer. The upper action layer sits 1900 above the base. Callers
 * name a layer and an animation id: getAnimation resolves the id, playerAnimationFor turns it into
 * a running controller, and optional wrappers (mirror, bone mask, additive, aim follow) are
 * stacked on top before the result is swapped onto the layer with an eased fade. When CEM content
 * is enabled and loaded, base-layer requests play the CEM animation instead, lengths are cached
 * per id until clearLengthCaches runs, and tickLean advances the composer each player has in a
 * weak map.
 */
package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.cem.CemContent;
import com.seldania.smoothplayeranimations.cem.CemPlayerAnimation;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.pose.JellyContributor;
import com.seldania.smoothplayeranimations.pose.LeanContributor;
import com.seldania.smoothplayeranimations.pose.PoseComposer;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.RawAnimation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.ModifierLayer;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.easing.EasingType;
import com.zigythebird.playeranimcore.enums.PlayState;

import it.unimi.dsi.fastutil.Pair;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

public final class PlayerAnimManager {
    private PlayerAnimManager(){}

    public static final Identifier LOWER_LAYER_ID = SmoothAnim.id("lower_body");
    public static final Identifier UPPER_LAYER_ID = SmoothAnim.id("upper_body");
    public static final Identifier LEAN_LAYER_ID  = SmoothAnim.id("lean");
    /**
     * Ids for which playAdditive puts an AimFollowAnimation wrapper around the additive result;
     * matching is by exact id and only happens in playAdditive.
     */
    private static final Set<Identifier> AIM_FOLLOW_ANIMS = Set.of(
            SmoothAnim.id("use_bow"),
            SmoothAnim.id("use_crossbow"),
            SmoothAnim.id("hold_crossbow"));

    /**
     * Easing for full (non-additive) plays, CEM plays and the fades used by clearBase and
     * clearUpper.
     */
    private static final EasingType FADE_EASING = EasingType.EASE_IN_OUT_SINE;

    /**
     * Easing for additive fade-ins only; playAdditiveAttack swaps its animation in with no fade at
     * all.
     */
    private static final EasingType ADDITIVE_FADE_IN_EASING = EasingType.EASE_OUT_CUBIC;

    /**
     * Weak keys let a composer entry go away once its player is no longer referenced elsewhere, so
     * this map does not keep players alive. The composer holds its player, so it is held weakly
     * too; the player's lean layer keeps it alive.
     */
    private static final Map<AbstractClientPlayer, WeakReference<PoseComposer>> POSE_COMPOSERS = new WeakHashMap<>();

    /**
     * Priorities are read from config once here and passed by value. For example, modPriority 1000
     * gives lower body 1000, lean 1001 and upper 2900, so the action layer always outranks both
     * body layers.
     */
    public static void registerLayers() {
        SmoothAnimConfig cfg = SmoothAnimConfig.get();
        int basePriority = cfg.general.modPriority;
        
        int actionPriority = cfg.general.modPriority + 1900;

        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LOWER_LAYER_ID, basePriority, player -> new ModifierLayer<>());

        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LEAN_LAYER_ID, basePriority + 1, player -> {
                    ModifierLayer<IAnimation> leanLayer =
                            new ModifierLayer<>();
                    // Only client players get a composer; for any other avatar the lean layer is
                    // returned empty and no map entry is made.
                    if (player instanceof AbstractClientPlayer acp) {
                        // Both contributors share this check, so lean and jelly stand aside while
                        // BetterCombatCompat reports an attack or SittingPlusCompat reports
                        // sitting.
                        BooleanSupplier bodyOwnedExternally = () ->
                                BetterCombatCompat.isBcAttackActive(acp) || SittingPlusCompat.isSitting(acp);
                        PoseComposer composer = new PoseComposer();
                        composer.add(new LeanContributor(acp, bodyOwnedExternally));
                        composer.add(new JellyContributor(acp, bodyOwnedExternally));
                        // The layer holds the composer strongly and the map only weakly, so the
                        // composer lives exactly as long as the player's lean layer does.
                        leanLayer.setAnimation(composer);
                        POSE_COMPOSERS.put(acp, new WeakReference<>(composer));
                    }
                    return leanLayer;
                });

        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                UPPER_LAYER_ID, actionPriority, player -> new ModifierLayer<>());
        SmoothAnim.LOGGER.info("SmoothAnim layers registered (base={}, action={}).", basePriority, actionPriority);
    }

    @SuppressWarnings("unused")
    public static void refreshPrioritiesIfChanged(AbstractClientPlayer p) {
    }

    /**
     * Returns null when no layer is registered under the id or it is not a ModifierLayer; every
     * caller checks for null before use.
     */
    @SuppressWarnings("unchecked")
    private static ModifierLayer<IAnimation> layer(AbstractClientPlayer player, Identifier id) {
        IAnimation l = PlayerAnimationAccess.getPlayerAnimationLayer(player, id);
        return (l instanceof ModifierLayer) ? (ModifierLayer<IAnimation>) l : null;
    }

    private static ModifierLayer<IAnimation> lowerLayer(AbstractClientPlayer player) { return layer(player, LOWER_LAYER_ID); }
    private static ModifierLayer<IAnimation> upperLayer(AbstractClientPlayer player) { return layer(player, UPPER_LAYER_ID); }

    public static Animation getAnimation(Identifier id) {
        
        // Ids blocked by BuiltinHxsGate resolve only through their mit fallback. When that
        // fallback is null or not loaded, the result is null, never the blocked animation.
        if (BuiltinHxsGate.blocked(id)) {
            Identifier mit = BuiltinHxsGate.mitFallback(id);
            return mit != null && PlayerAnimResources.hasAnimation(mit)
                    ? PlayerAnimResources.getAnimation(mit) : null;
        }
        return PlayerAnimResources.hasAnimation(id) ? PlayerAnimResources.getAnimation(id) : null;
    }

    /**
     * Rounded lengths in ticks by id, with -1 marking an animation whose length was not positive.
     * Ids with no animation at all are not stored, so they are looked up again on each call.
     */
    private static final Map<Identifier, Integer> LENGTH_CACHE = new HashMap<>();

    public static void clearLengthCaches() {
        LENGTH_CACHE.clear();
    }

    /**
     * Example: a length of 37.6 ticks stores and returns 38. A length of 0 stores -1, so this and
     * later calls return the fallback until the cache is cleared.
     */
    private static int cachedLengthTicks(Identifier id, int fallback) {
        Integer cached = LENGTH_CACHE.get(id);
        if (cached != null) return cached >= 0 ? cached : fallback;
        int value = -1;
        Animation anim = getAnimation(id);
        if (anim != null) {
            float lenTicks = anim.length();
            if (lenTicks > 0f) value = Math.round(lenTicks);
            LENGTH_CACHE.put(id, value);
        }
        return value >= 0 ? value : fallback;
    }

    public static int animationLengthTicks(Identifier id, int fallback) {
        return cachedLengthTicks(id, fallback);
    }

    /**
     * Gives the same value as animationLengthTicks: the end tick is taken to be the rounded
     * length.
     */
    public static int animationEndTick(Identifier id, int fallback) {
        return cachedLengthTicks(id, fallback);
    }

    /**
     * Each call builds a fresh controller whose state handler always returns CONTINUE and triggers
     * the animation with its own loop type, so every play starts the animation anew rather than
     * resuming an earlier one.
     */
    private static IAnimation playerAnimationFor(AbstractClientPlayer player, Animation animation) {
        PlayerAnimationController controller = new PlayerAnimationController(player, (ctrl, data, setter) -> PlayState.CONTINUE);
        RawAnimation raw = RawAnimation.begin().then(animation, animation.loopType());
        controller.triggerAnimation(raw);
        return controller;
    }

    public static void play(AbstractClientPlayer player, ModifierLayer<IAnimation> layer,
                            Identifier animId, Set<String> allowedBones, int fadeTicks) {
        play(player, layer, animId, allowedBones, fadeTicks, false);
    }

    public static void play(AbstractClientPlayer player, ModifierLayer<IAnimation> layer,
                            Identifier animId, Set<String> allowedBones, int fadeTicks, boolean positionFromBelow) {
        play(player, layer, animId, allowedBones, fadeTicks, positionFromBelow, false);
    }

    public static void playAdditive(AbstractClientPlayer p, Layer layer, Identifier animId, int fadeTicks) {
        playAdditive(p, layer, animId, fadeTicks, null, false);
    }

    public static void playAdditive(AbstractClientPlayer p, Layer layer, Identifier animId, int fadeTicks,
                                    Set<String> overrideRotBones) {
        playAdditive(p, layer, animId, fadeTicks, overrideRotBones, false);
    }

    /**
     * Wrapping order matters here. Mirroring applies to the raw controller, the additive wrapper
     * sits outside it, and aim follow wraps the additive result with the same mirror flag. A
     * missing layer, a null id or an unknown animation makes this a no-op that leaves the current
     * animation playing.
     */
    public static void playAdditive(AbstractClientPlayer p, Layer layer, Identifier animId, int fadeTicks,
                                    Set<String> overrideRotBones, boolean mirror) {
        ModifierLayer<IAnimation> modLayer = layerFor(p, layer);
        if (modLayer == null || animId == null) return;
        Animation animation = getAnimation(animId);
        if (animation == null) return;
        IAnimation src = playerAnimationFor(p, animation);
        if (mirror) src = new MirrorAnimation(src, animation);
        
        IAnimation toPlay = new AdditiveAnimation(src, overrideRotBones);
        
        
        if (AIM_FOLLOW_ANIMS.contains(animId)) toPlay = new AimFollowAnimation(toPlay, p, mirror);
        modLayer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(fadeTicks, ADDITIVE_FADE_IN_EASING), toPlay);
    }

    /**
     * Unlike playAdditive, this swaps the animation in at once through setAnimation with no fade,
     * passes attackTicks on to AdditiveAnimation and never adds aim follow.
     */
    public static void playAdditiveAttack(AbstractClientPlayer p, Layer layer, Identifier animId,
                                          float attackTicks, Set<String> overrideRotBones, boolean mirror) {
        ModifierLayer<IAnimation> modLayer = layerFor(p, layer);
        if (modLayer == null || animId == null) return;
        Animation animation = getAnimation(animId);
        if (animation == null) return;
        IAnimation src = playerAnimationFor(p, animation);
        if (mirror) src = new MirrorAnimation(src, animation);
        modLayer.setAnimation(new AdditiveAnimation(src, overrideRotBones, attackTicks));
    }

    public static void play(AbstractClientPlayer player, ModifierLayer<IAnimation> layer, Identifier animId,
                            Set<String> allowedBones, int fadeTicks, boolean positionFromBelow, boolean mirror) {
        play(player, layer, animId, allowedBones, fadeTicks, positionFromBelow, mirror, null);
    }

    /**
     * A null allowedBones plays the whole animation unmasked; positionFromBelow and armCrouchComp
     * are then ignored, since only the mask wrapper receives them.
     */
    public static void play(AbstractClientPlayer player, ModifierLayer<IAnimation> layer,
                            Identifier animId, Set<String> allowedBones, int fadeTicks,
                            boolean positionFromBelow, boolean mirror,
                            BooleanSupplier armCrouchComp) {
        if (layer == null || animId == null) return;
        Animation animation = getAnimation(animId);
        if (animation == null) return;

        IAnimation toPlay = playerAnimationFor(player, animation);
        if (mirror) toPlay = new MirrorAnimation(toPlay, animation);
        if (allowedBones != null) {
            toPlay = new PartMaskAnimation(toPlay, allowedBones, positionFromBelow)
                    .armCrouchCompensation(armCrouchComp);
        }

        layer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING), toPlay);
    }

    public static void playBase(AbstractClientPlayer p, Identifier animId, int fadeTicks) {
        playBase(p, animId, fadeTicks, true);
    }

    /**
     * With CEM enabled and content loaded, any non-null id is ignored and the CEM animation plays
     * instead. A null id skips the CEM path and reaches play, which returns at once on null.
     */
    public static void playBase(AbstractClientPlayer p, Identifier animId, int fadeTicks, boolean allowCem) {
        SmoothAnimConfig.Procedural procedural = SmoothAnimConfig.get().procedural;
        if (animId != null && allowCem && procedural.cemAnimation && CemContent.hasContent()) {
            playCemAnimation(p, fadeTicks);
            return;
        }
        play(p, lowerLayer(p), animId, null, fadeTicks);
    }

    /**
     * Always takes the keyframe path, skipping the CEM check that playBase makes.
     */
    public static void playBaseKeyframe(AbstractClientPlayer p, Identifier animId, int fadeTicks) {
        play(p, lowerLayer(p), animId, null, fadeTicks);
    }

    private static void playCemAnimation(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = lowerLayer(p);
        // Returns early when the layer already runs the current CEM animation, so calling this
        // every tick neither restarts nor refades it.
        if (layer == null || CemContent.isCurrent(layer.getAnimation())) return;

        IAnimation base = CemContent.newAnimation(p);
        if (base == null) return;

        layer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING), base);
    }

    public enum Layer { BASE, UPPER }

    /**
     * Anything other than UPPER, including null, maps to the lower-body layer.
     */
    private static ModifierLayer<IAnimation> layerFor(AbstractClientPlayer p, Layer which) {
        return which == Layer.UPPER ? upperLayer(p) : lowerLayer(p);
    }

    public static void playMasked(AbstractClientPlayer p, Layer layer, Identifier animId,
                                  String maskSpec, int fadeTicks,
                                  boolean positionFromBelow, boolean mirror) {
        playMasked(p, layer, animId, maskSpec, fadeTicks, positionFromBelow, mirror, false);
    }

    public static void playMasked(AbstractClientPlayer p, Layer layer, Identifier animId,
                                  String maskSpec, int fadeTicks,
                                  boolean positionFromBelow, boolean mirror, boolean allowCem) {
        
        // A null or blank spec means no mask, which also rules out the CEM arm-yield branch below.
        Set<String> mask = (maskSpec == null || maskSpec.isBlank()) ? null : BoneGroups.parseMask(maskSpec);
        // On the base layer with a mask and CEM active, animId is dropped and the CEM animation
        // plays with arms yielding instead.
        if (layer == Layer.BASE && mask != null
                && allowCem
                && SmoothAnimConfig.get().procedural.cemAnimation && CemContent.hasContent()) {
            playCemArmYield(p, fadeTicks);
            return;
        }
        // Only the base layer gets arm crouch compensation; upper-layer plays pass null.
        play(p, layerFor(p, layer), animId, mask, fadeTicks, positionFromBelow, mirror,
                layer == Layer.BASE ? pinnedArmCrouchComp(p) : null);
    }

    /**
     * The result is cached for 25 ms of System.nanoTime (25,000,000 ns), so the compat checks run
     * at most about 40 times a second per supplier. When the player is not crouching, it returns
     * false at once without touching the cache; Long.MIN_VALUE marks a value never computed.
     */
    private static BooleanSupplier pinnedArmCrouchComp(AbstractClientPlayer p) {
        return new BooleanSupplier() {
            private long stamp = Long.MIN_VALUE;
            private boolean pinned;
            @Override public boolean getAsBoolean() {
                if (!p.isCrouching()) return false;
                long now = System.nanoTime();
                if (stamp == Long.MIN_VALUE || now - stamp > 25_000_000L) {
                    stamp = now;
                    pinned = MixinAnimCompat.armsPosePinnedStanding(p)
                            || (BetterCombatCompat.bcOwnsArms(p)
                                && !BetterCombatCompat.isSharedStack(p));
                }
                return pinned;
            }
        };
    }

    private static void playCemArmYield(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = lowerLayer(p);
        if (layer == null) return;
        // Skips when the layer already holds a mask around the current CEM animation, so repeated
        // calls do not restart the fade.
        if (layer.getAnimation() instanceof PartMaskAnimation pm
                && CemContent.isCurrent(pm.delegate())) return;

        IAnimation cem = CemContent.newAnimation(p);
        if (cem == null) return;

        // The mask covers every group named here, while armYield is handed separately to
        // PartMaskAnimation to be asked per normalised bone name.
        Set<String> all = BoneGroups.parseMask("body,legs,torso,head,arms");
        // Only rightarm, leftarm and head can answer true; every other name answers false without
        // refreshing. Values refresh at most once per 25 ms, and when BetterCombatCompat reports
        // it owns the arms, both arms answer true whatever the hands are doing.
        Predicate<String> armYield = new Predicate<>() {
            private long stamp = Long.MIN_VALUE;
            private boolean right = true;
            private boolean left = true;
            private boolean head;
            @Override public boolean test(String normName) {
                boolean isRight = normName.equals("rightarm");
                boolean isHead = normName.equals("head");
                if (!isRight && !isHead && !normName.equals("leftarm")) return false;
                long now = System.nanoTime();
                if (stamp == Long.MIN_VALUE || now - stamp > 25_000_000L) {
                    stamp = now;
                    boolean both = BetterCombatCompat.bcOwnsArms(p);
                    right = both || armYieldsNow(p, true);
                    left  = both || armYieldsNow(p, false);
                    head  = MixinAnimCompat.ownsArms(p);
                }
                if (isHead) return head;
                return isRight ? right : left;
            }
        };

        // The displacing check is passed as a lambda, so CemPlayerAnimation.isDisplacing is read
        // whenever PartMaskAnimation asks, not once here.
        layer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING),
                new PartMaskAnimation(cem, all, false, null, armYield)
                        .yieldPositionWhenDisplacing(() -> CemPlayerAnimation.isDisplacing(p)));
    }

    /**
     * While an item is in use, only the arm holding it is true. While swinging, only the swinging
     * arm is true, or both when the hand is null. Otherwise both arms are true. Example: a right
     * main arm using the off hand gives left true and right false.
     */
    private static boolean armYieldsNow(AbstractClientPlayer p, boolean rightArm) {
        if (p.isUsingItem()) {
            return isRightHand(p, p.getUsedItemHand()) == rightArm;
        }
        if (p.swinging) {
            InteractionHand hand = p.swingingArm;
            if (hand == null) return true;
            return isRightHand(p, hand) == rightArm;
        }
        return true;
    }

    /**
     * Maps a hand to a side through the main arm; MAIN_HAND on a left-handed player is the left
     * side.
     */
    private static boolean isRightHand(AbstractClientPlayer p, InteractionHand hand) {
        boolean mainRight = p.getMainArm() == HumanoidArm.RIGHT;
        return hand == InteractionHand.MAIN_HAND ? mainRight : !mainRight;
    }

    public static void playMasked(AbstractClientPlayer p, Layer layer, Identifier animId,
                                  String maskSpec, int fadeTicks, boolean positionFromBelow) {
        playMasked(p, layer, animId, maskSpec, fadeTicks, positionFromBelow, false);
    }

    /**
     * Always plays additively. On the upper layer, only arm bones are passed as rotation
     * overrides; on the base layer, none are.
     */
    public static void play(AbstractClientPlayer p, AnimSpec spec, int fade, boolean mirror) {
        if (spec == null) return;
        playAdditive(p, spec.layer(), spec.animId(), fade,
                spec.layer() == Layer.UPPER ? BoneGroups.parseMask("arms") : null, mirror);
    }

    /**
     * Skips the three layers owned here and any layer BetterCombatCompat claims, as well as null
     * entries, so only an active layer from elsewhere returns true. A missing manager or layer
     * list counts as none.
     */
    public static boolean hasOtherActiveLayer(AbstractClientPlayer p) {
        AvatarAnimManager mgr = PlayerAnimationAccess.getPlayerAnimManager(p);
        if (mgr == null) return false;
        List<Pair<Integer, IAnimation>> layers = mgr.getLayers();
        if (layers == null) return false;
        ModifierLayer<IAnimation> ourLower = lowerLayer(p);
        ModifierLayer<IAnimation> ourUpper = upperLayer(p);
        ModifierLayer<IAnimation> ourLean = layer(p, LEAN_LAYER_ID);
        for (Pair<Integer, IAnimation> entry : layers) {
            IAnimation l = entry.right();
            if (l == ourLower || l == ourUpper || l == ourLean) continue;
            
            if (BetterCombatCompat.isBcOwnedLayer(l)) continue;
            if (l != null && l.isActive()) return true;
        }
        return false;
    }

    /**
     * Both layers fade over a fixed 2 ticks.
     */
    public static void clearAll(AbstractClientPlayer p) {
        clearBase(p, 2);
        clearUpper(p, 2);
    }

    /**
     * Replaces the animation with null through the same eased fade used for plays; a missing layer
     * makes this a no-op.
     */
    public static void clearBase(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = lowerLayer(p);
        if (layer != null)
            layer.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING), null);
    }

    public static void clearUpper(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = upperLayer(p);
        if (layer != null)
            layer.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING), null);
    }

    /**
     * Ticks the composer directly with fixed AnimationData arguments. It does nothing when the
     * player has no entry or the composer has already been collected.
     */
    public static void tickLean(AbstractClientPlayer p) {
        WeakReference<PoseComposer> ref = POSE_COMPOSERS.get(p);
        PoseComposer composer = ref == null ? null : ref.get();
        if (composer == null) return;
        composer.tick(new AnimationData(1f, 0f, false));
    }
}

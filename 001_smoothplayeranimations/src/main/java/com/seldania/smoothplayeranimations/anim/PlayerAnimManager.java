package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.cem.CemContent;
import com.seldania.smoothplayeranimations.cem.CemPlayerAnimation;
import com.seldania.smoothplayeranimations.cem.LeaWindCompat;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.pose.JellyContributor;
import com.seldania.smoothplayeranimations.pose.LanternPhysicsAnimation;
import com.seldania.smoothplayeranimations.pose.LeanContributor;
import com.seldania.smoothplayeranimations.pose.PoseComposer;
import com.seldania.smoothplayeranimations.state.ActionLogic;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Manages the player animation layers exposed by Player Animation Library.
 *
 * <p>SmoothAnim uses four player animation layers:</p>
 * <ul>
 *   <li><b>Lower-body layer</b> - base locomotion and full-body clips</li>
 *   <li><b>Lean layer</b> - procedural lean and jelly</li>
 *   <li><b>Lantern layer</b> - procedural lantern physics</li>
 *   <li><b>Upper-body layer</b> - arm action / one-shot / held-item animations</li>
 * </ul>
 *
 * <p>{@link #clearLengthCaches()} drops the cached clip lengths and hold
 * classifications.</p>
 */
public final class PlayerAnimManager {
    private PlayerAnimManager() {}

    /** Base layer id (lower body, lowest priority). */
    public static final Identifier LOWER_LAYER_ID = SmoothAnim.id("lower_body");
    /** Upper-body action layer id (highest priority). */
    public static final Identifier UPPER_LAYER_ID = SmoothAnim.id("upper_body");
    public static final Identifier LEAN_LAYER_ID = SmoothAnim.id("lean");
    public static final Identifier LANTERN_LAYER_ID = SmoothAnim.id("lantern_physics");

    /** Animations wrapped in {@link AimFollowAnimation}. */
    private static final Set<Identifier> AIM_FOLLOW_ANIMS = Set.of(
            SmoothAnim.id("use_bow"),
            SmoothAnim.id("use_crossbow"),
            SmoothAnim.id("hold_crossbow"));

    /**
     * Ordinary layer switches ease in and out; incoming additive gestures
     * use a sharper cubic rise.
     */
    private static final EasingType FADE_EASING = EasingType.EASE_IN_OUT_SINE;
    private static final EasingType ADDITIVE_FADE_IN_EASING = EasingType.EASE_OUT_CUBIC;

    private static ModifierLayer<IAnimation> newSpaLayer() {
        return new ModifierLayer<>() {
            @Override
            public boolean isActive() {
                // Inactive while PunchyCompat renders the hands; the layer itself stays in place.
                return super.isActive() && !PunchyCompat.isRenderingHands();
            }
        };
    }

    /**
     * Register SmoothAnim's player animation layer factories with PAL.
     */
    public static void registerLayers() {
        SmoothAnimConfig cfg = SmoothAnimConfig.get();
        int basePriority = cfg.general.modPriority;
        // Priorities are read once at registration. With modPriority 0 the layers sit at 0, 1, 2
        // and 1900, so the upper layer ranks above lean and lantern. Changing modPriority later
        // does not move layers that are already registered.
        int actionPriority = cfg.general.modPriority + 1900;

        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
            LOWER_LAYER_ID,
            basePriority,
            player -> newSpaLayer()
        );
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
            LEAN_LAYER_ID,
            basePriority + 1,
            player -> {
                ModifierLayer<IAnimation> leanLayer = newSpaLayer();
                // Players that are not AbstractClientPlayer get an empty layer with no procedural
                // animation.
                if (player instanceof AbstractClientPlayer acp) {
                    BooleanSupplier bodyOwnedExternally = () -> fullBodyOwnedExternally(acp);
                    // Lean is suppressed in more cases than jelly. It also stops while
                    // LeaWindCompat owns yaw, or while CEM covers the full body. The config is
                    // read on each evaluation, so toggling cemAnimation takes effect without
                    // re-registering.
                    BooleanSupplier leanOwnedExternally = () -> bodyOwnedExternally.getAsBoolean()
                            || LeaWindCompat.ownsYaw(acp)
                            // No lean while CEM animation covers the full body.
                            || (SmoothAnimConfig.get().procedural.cemAnimation
                                    && CemContent.fullCoverage());
                    PoseComposer composer = new PoseComposer();
                    composer.add(new LeanContributor(acp, leanOwnedExternally));
                    composer.add(new JellyContributor(acp, bodyOwnedExternally));
                    leanLayer.setAnimation(composer);
                }
                return leanLayer;
            }
        );
        int lanternPriority = basePriority + 2;
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
            LANTERN_LAYER_ID,
            lanternPriority,
            player -> {
                ModifierLayer<IAnimation> lanternLayer = newSpaLayer();
                if (player instanceof AbstractClientPlayer acp) {
                    LanternPhysicsAnimation animation = new LanternPhysicsAnimation(
                            acp,
                            () -> lanternOwnedExternally(acp));
                    lanternLayer.setAnimation(animation);
                }
                return lanternLayer;
            }
        );
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
            UPPER_LAYER_ID,
            actionPriority,
            player -> newSpaLayer()
        );
        SmoothAnim.LOGGER.info("SmoothAnim layers registered (base={}, action={}).",
            basePriority, actionPriority);
    }

    /**
     * Refresh ParCool state, then report whether an exclusive full-body owner is playing.
     */
    public static boolean refreshExclusiveFullBodyOwner(AbstractClientPlayer player) {
        // The ParCool state is refreshed first so that the ownership query reads this tick's
        // state.
        ParCoolCompat.refresh(player);
        return isExclusiveFullBodyOwner(player);
    }

    public static boolean isExclusiveFullBodyOwner(AbstractClientPlayer player) {
        return EmotecraftCompat.isPlaying(player) || ParCoolCompat.isPlaying(player);
    }

    private static boolean fullBodyOwnedExternally(AbstractClientPlayer player) {
        return BetterCombatCompat.isBcAttackActive(player)
                || SittingPlusCompat.isSitting(player)
                || isExclusiveFullBodyOwner(player);
    }

    private static boolean lanternOwnedExternally(AbstractClientPlayer player) {
        // Lantern physics also stops whenever the arms are owned elsewhere, not only the full
        // body.
        return fullBodyOwnedExternally(player) || armsOwnedExternally(player);
    }

    /**
     * Whether Better Combat, another mixin-driven animation or another active layer owns the arms.
     */
    public static boolean armsOwnedExternally(AbstractClientPlayer player) {
        return armsOwnedExternally(player, BetterCombatCompat.bcOwnsArms(player));
    }

    /** Ownership decision with BC queried once by a caller that also needs it. */
    public static boolean armsOwnedExternally(AbstractClientPlayer player, boolean bcOwnsArms) {
        // Short-circuits left to right, so the layer scan in hasOtherActiveLayer runs only when
        // neither Better Combat nor a mixin animation owns the arms.
        return bcOwnsArms
                || MixinAnimCompat.ownsArms(player)
                || hasOtherActiveLayer(player);
    }

    private static LanternPhysicsAnimation lanternAnimation(AbstractClientPlayer player) {
        ModifierLayer<IAnimation> lanternLayer = layer(player, LANTERN_LAYER_ID);
        // Returns null when the layer is missing or holds something other than lantern physics.
        // For example, a non-client player's layer has no animation.
        return lanternLayer != null && lanternLayer.getAnimation() instanceof LanternPhysicsAnimation animation
                ? animation
                : null;
    }

    /** Reset lantern physics. */
    public static void resetLantern(AbstractClientPlayer player) {
        LanternPhysicsAnimation lantern = lanternAnimation(player);
        if (lantern != null) {
            lantern.reset();
        }
    }

    private static PoseComposer poseComposer(AbstractClientPlayer player) {
        ModifierLayer<IAnimation> leanLayer = layer(player, LEAN_LAYER_ID);
        return leanLayer != null && leanLayer.getAnimation() instanceof PoseComposer composer
                ? composer
                : null;
    }

    private static ModifierLayer<IAnimation> layer(AbstractClientPlayer player, Identifier id) {
        IAnimation l = PlayerAnimationAccess.getPlayerAnimationLayer(player, id);
        // Any layer that is not a ModifierLayer reads as absent, the same as a missing layer.
        return l instanceof ModifierLayer<?> ml ? (ModifierLayer<IAnimation>) ml : null;
    }

    private static ModifierLayer<IAnimation> lowerLayer(AbstractClientPlayer player) {
        return layer(player, LOWER_LAYER_ID);
    }

    private static ModifierLayer<IAnimation> upperLayer(AbstractClientPlayer player) {
        return layer(player, UPPER_LAYER_ID);
    }

    // === Animation Lookup ===

    /**
     * Look up an animation by id. Blocked built-in ids resolve to their fallback
     * animation when one is registered, and to {@code null} otherwise.
     */
    public static Animation getAnimation(Identifier id) {
        if (BuiltinHxsGate.blocked(id)) {
            Identifier mit = BuiltinHxsGate.mitFallback(id);
            // A blocked id never plays itself. It yields its fallback only when that fallback is
            // registered, and null otherwise.
            return mit != null && PlayerAnimResources.hasAnimation(mit)
                    ? PlayerAnimResources.getAnimation(mit) : null;
        }
        return PlayerAnimResources.hasAnimation(id) ? PlayerAnimResources.getAnimation(id) : null;
    }

    /**
     * Cache: animation id -> length in whole ticks (>= 0), or -1 if the length is not positive.
     */
    private static final Map<Identifier, Integer> LENGTH_CACHE = new HashMap<>();

    /**
     * Cache: whether an animation has arm or item bones on exactly one side.
     */
    private static final Map<Identifier, Boolean> ONE_HANDED_HOLD = new HashMap<>();

    /** Clear cached animation lengths and one-hand-hold classifications. */
    public static void clearLengthCaches() {
        LENGTH_CACHE.clear();
        ONE_HANDED_HOLD.clear();
    }

    /**
     * Return the animation's length in whole ticks. Falls back to {@code fallback}
     * when the animation is missing or has no positive length.
     * Results for found animations are cached; missing animations are looked up again on each call.
     */
    private static int cachedLengthTicks(Identifier id, int fallback) {
        // A cached -1 marks a found animation with no positive length, and it maps to the caller's
        // fallback. Missing animations are never cached, so a clip that loads later is picked up.
        Integer cached = LENGTH_CACHE.get(id);
        if (cached != null) {
            return cached >= 0 ? cached : fallback;
        }
        int value = -1;
        Animation anim = getAnimation(id);
        if (anim != null) {
            float lenTicks = anim.length();
            if (lenTicks > 0f) {
                // Rounds to the nearest tick: 12.4 becomes 12 and 12.5 becomes 13. A length of 0.3
                // rounds to 0 and is returned as 0, not as the fallback.
                value = Math.round(lenTicks);
            }
            LENGTH_CACHE.put(id, value);
        }
        return value >= 0 ? value : fallback;
    }

    /**
     * Duration of the animation in whole ticks, or {@code fallback} when the
     * animation is missing or has no positive length.
     */
    public static int animationLengthTicks(Identifier id, int fallback) {
        return cachedLengthTicks(id, fallback);
    }

    /**
     * Tick at which a one-shot animation ends (its total length).
     * Returns {@code fallback} when the animation is missing.
     */
    public static int animationEndTick(Identifier id, int fallback) {
        // Same value as animationLengthTicks: a one-shot ends exactly at its length.
        return cachedLengthTicks(id, fallback);
    }

    // === Playback ===

    /**
     * Wrap a resolved PAL animation in a fresh triggered controller that plays it
     * with the animation's declared loop policy.
     */
    private static IAnimation playerAnimationFor(AbstractClientPlayer player, Animation animation) {
        PlayerAnimationController controller = new PlayerAnimationController(player,
                (ctrl, data, setter) -> PlayState.CONTINUE);
        RawAnimation raw = RawAnimation.begin().then(animation, animation.loopType());
        controller.triggerAnimation(raw);
        return controller;
    }

    /**
     * Start a one-shot or looping animation on a layer, using PAL's standard smooth
     * fade so seams between clips blend instead of popping.
     */
    public static void play(
        AbstractClientPlayer player,
        ModifierLayer<IAnimation> layer,
        Identifier animId,
        Set<String> allowedBones,
        int fadeTicks
    ) {
        play(player, layer, animId, allowedBones, fadeTicks, false);
    }

    /**
     * Start a clip, optionally masked.
     *
     * @param positionFromBelow passed to the {@link PartMaskAnimation} when a mask is given
     */
    public static void play(
        AbstractClientPlayer player,
        ModifierLayer<IAnimation> layer,
        Identifier animId,
        Set<String> allowedBones,
        int fadeTicks,
        boolean positionFromBelow
    ) {
        play(player, layer, animId, allowedBones, fadeTicks, positionFromBelow, false);
    }

    /**
     * Start an additive clip on the given layer.
     */
    public static void playAdditive(AbstractClientPlayer p, Layer layer, Identifier animId, int fadeTicks) {
        playAdditive(p, layer, animId, fadeTicks, null, false);
    }

    /**
     * Start an additive clip with an optional set of override-rotation bones.
     */
    public static void playAdditive(AbstractClientPlayer p, Layer layer, Identifier animId,
            int fadeTicks, Set<String> overrideRotBones) {
        playAdditive(p, layer, animId, fadeTicks, overrideRotBones, false);
    }

    /**
     * Start an additive clip, optionally left/right mirrored.
     */
    public static void playAdditive(AbstractClientPlayer p, Layer layer, Identifier animId,
            int fadeTicks, Set<String> overrideRotBones, boolean mirror) {
        ModifierLayer<IAnimation> modLayer = layerFor(p, layer);
        IAnimation toPlay = additiveClip(p, animId, overrideRotBones, mirror);
        // The clip is built before the null-layer check. Nothing plays unless both the layer and
        // the clip are present.
        if (modLayer == null || toPlay == null) return;
        // Additive clips fade in with the sharper cubic easing rather than FADE_EASING.
        modLayer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTicks, ADDITIVE_FADE_IN_EASING),
                toPlay);
    }

    /**
     * Start two additive clips together as one layered animation.
     * Falls back to a single clip when either id fails to load.
     */
    public static void playDualAdditive(AbstractClientPlayer p, Layer layer,
            Identifier firstId, boolean firstMirror, Identifier secondId, boolean secondMirror,
            int fadeTicks, Set<String> overrideRotBones) {
        ModifierLayer<IAnimation> modLayer = layerFor(p, layer);
        if (modLayer == null) return;
        IAnimation first = additiveClip(p, firstId, overrideRotBones, firstMirror);
        IAnimation second = additiveClip(p, secondId, overrideRotBones, secondMirror);
        IAnimation toPlay;
        // When only one id loads, it plays alone. When neither loads, the layer is left unchanged.
        if (first != null && second != null) {
            toPlay = new LayeredAnimation(first, second);
        } else {
            toPlay = first != null ? first : second;
        }
        if (toPlay == null) return;
        modLayer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTicks, ADDITIVE_FADE_IN_EASING),
                toPlay);
    }

    /**
     * True when the animation has arm or item bones on exactly one side.
     * Memoized per id; missing animations read {@code false}.
     */
    public static boolean isOneHandedHold(Identifier animId) {
        if (animId == null) return false;
        Boolean cached = ONE_HANDED_HOLD.get(animId);
        if (cached != null) return cached;
        Animation animation = getAnimation(animId);
        // A missing animation is not cached, so it is classified once it becomes available.
        if (animation == null) return false;
        boolean left = animation.getBoneOptional("left_arm").isPresent()
                || animation.getBoneOptional("left_item").isPresent();
        boolean right = animation.getBoneOptional("right_arm").isPresent()
                || animation.getBoneOptional("right_item").isPresent();
        // Exactly one side must have bones. For example, left_arm plus right_item gives false, and
        // so does a clip with no arm or item bones.
        boolean oneHanded = left ^ right;
        ONE_HANDED_HOLD.put(animId, oneHanded);
        return oneHanded;
    }

    /** Resolve + build one additive clip, or null when it cannot load. */
    private static IAnimation additiveClip(AbstractClientPlayer p, Identifier animId,
            Set<String> overrideRotBones, boolean mirror) {
        if (animId == null) return null;
        Animation animation = getAnimation(animId);
        if (animation == null) return null;
        IAnimation src = playerAnimationFor(p, animation);
        // Wrapping order is mirror, then additive, then aim-follow outermost. AdditiveAnimation
        // also receives the mirror flag itself.
        if (mirror) src = new MirrorAnimation(src, animation);
        IAnimation toPlay = new AdditiveAnimation(src, animation, overrideRotBones, mirror, 0f);
        // Aim-follow is chosen by the requested id, even when getAnimation resolved a blocked id
        // to its fallback.
        if (AIM_FOLLOW_ANIMS.contains(animId)) toPlay = new AimFollowAnimation(toPlay, p, mirror);
        return toPlay;
    }

    /**
     * Set an additive attack clip without a fade, passing {@code attackTicks} to the
     * {@link AdditiveAnimation}.
     */
    public static void playAdditiveAttack(AbstractClientPlayer p, Layer layer, Identifier animId,
            float attackTicks, Set<String> overrideRotBones, boolean mirror) {
        ModifierLayer<IAnimation> modLayer = layerFor(p, layer);
        if (modLayer == null || animId == null) return;
        Animation animation = getAnimation(animId);
        if (animation == null) return;
        IAnimation src = playerAnimationFor(p, animation);
        if (mirror) src = new MirrorAnimation(src, animation);
        // Set without any fade, so the attack pose takes over on this frame. attackTicks replaces
        // the 0 used by fading additive clips.
        modLayer.setAnimation(new AdditiveAnimation(src, animation, overrideRotBones, mirror,
                attackTicks));
    }

    /**
     * Start an animation on the chosen layer.
     *
     * @param allowedBones explicit bone allow-set, or {@code null} for a full-body replacement
     * @param mirror       flip the clip left/right
     */
    public static void play(
        AbstractClientPlayer player,
        ModifierLayer<IAnimation> layer,
        Identifier animId,
        Set<String> allowedBones,
        int fadeTicks,
        boolean positionFromBelow,
        boolean mirror
    ) {
        play(player, layer, animId, allowedBones, fadeTicks, positionFromBelow, mirror, null);
    }

    /**
     * Like {@link #play(AbstractClientPlayer, ModifierLayer, Identifier, Set, int, boolean, boolean)} but
     * with an optional arm-crouch compensation switch passed to
     * {@link PartMaskAnimation#armCrouchCompensation} for masked clips.
     */
    public static void play(
        AbstractClientPlayer player,
        ModifierLayer<IAnimation> layer,
        Identifier animId,
        Set<String> allowedBones,
        int fadeTicks,
        boolean positionFromBelow,
        boolean mirror,
        BooleanSupplier armCrouchComp
    ) {
        if (layer == null || animId == null) return;
        Animation animation = getAnimation(animId);
        if (animation == null) return;
        IAnimation toPlay = playerAnimationFor(player, animation);
        // The mask wraps the mirrored clip, so allowedBones applies to the already flipped pose.
        if (mirror) toPlay = new MirrorAnimation(toPlay, animation);
        if (allowedBones != null) {
            // armCrouchComp may be null. playMasked passes a supplier only for the base layer.
            toPlay = new PartMaskAnimation(toPlay, allowedBones, positionFromBelow)
                    .armCrouchCompensation(armCrouchComp);
        }
        layer.replaceAnimationWithFade(
            AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING),
            toPlay
        );
    }

    /**
     * Play a full-body clip on the base layer, or the CEM animation when it is
     * enabled and available.
     */
    public static void playBase(AbstractClientPlayer p, Identifier animId, int fadeTicks) {
        playBase(p, animId, fadeTicks, true);
    }

    /**
     * CEM-or-keyframe variant. With {@code allowCem=false} the keyframe clip is always played.
     */
    public static void playBase(AbstractClientPlayer p, Identifier animId, int fadeTicks,
            boolean allowCem) {
        SmoothAnimConfig.Procedural procedural = SmoothAnimConfig.get().procedural;
        // A null id never switches to CEM. It falls through to play, which returns early, so the
        // base layer is left unchanged.
        if (animId != null && allowCem && procedural.cemAnimation && CemContent.hasContent()) {
            playCemAnimation(p, fadeTicks);
            return;
        }
        play(p, lowerLayer(p), animId, null, fadeTicks);
    }

    /** Play a keyframe clip on the base layer, bypassing CEM. */
    public static void playBaseKeyframe(AbstractClientPlayer p, Identifier animId, int fadeTicks) {
        play(p, lowerLayer(p), animId, null, fadeTicks);
    }

    private static void playCemAnimation(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = lowerLayer(p);
        if (layer == null) {
            return;
        }
        IAnimation current = layer.getAnimation();
        // A masked CEM animation does not count as current. Switching from arm-yield mode to plain
        // CEM therefore rebuilds it unmasked, while a repeat call with CEM already unmasked keeps
        // it running.
        if (!(current instanceof PartMaskAnimation) && CemContent.isCurrent(current)) {
            return;
        }
        IAnimation base = CemContent.newAnimation(p);
        if (base == null) {
            return;
        }
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING), base);
    }

    public enum Layer { BASE, UPPER }

    private static ModifierLayer<IAnimation> layerFor(AbstractClientPlayer p, Layer which) {
        // Any value other than UPPER, including null, selects the lower layer.
        return which == Layer.UPPER ? upperLayer(p) : lowerLayer(p);
    }

    /**
     * Start a masked animation with optional mirror.
     * Resolves the mask via {@link BoneGroups#parseMask(String)}; a null/blank spec disables the mask.
     */
    public static void playMasked(
        AbstractClientPlayer p,
        Layer layer,
        Identifier animId,
        String maskSpec,
        int fadeTicks,
        boolean positionFromBelow,
        boolean mirror
    ) {
        playMasked(p, layer, animId, maskSpec, fadeTicks, positionFromBelow, mirror, false);
    }

    /**
     * Mirror-aware masked play.
     *
     * <p>For a masked base-layer play with CEM allowed, enabled and available, the
     * base layer switches to the CEM animation with arm yielding instead of the clip.
     * Otherwise the clip plays through
     * {@link #play(AbstractClientPlayer, ModifierLayer, Identifier, Set, int, boolean, boolean, BooleanSupplier)}.</p>
     */
    public static void playMasked(
        AbstractClientPlayer p,
        Layer layer,
        Identifier animId,
        String maskSpec,
        int fadeTicks,
        boolean positionFromBelow,
        boolean mirror,
        boolean allowCem
    ) {
        // A null or blank spec means no mask, so the clip replaces the full body of its layer.
        Set<String> mask = (maskSpec == null || maskSpec.isBlank())
                ? null
                : BoneGroups.parseMask(maskSpec);
        // In this branch animId and mirror are ignored. The base layer becomes the arm-yielding
        // CEM animation instead of the clip.
        if (layer == Layer.BASE && mask != null && allowCem
                && SmoothAnimConfig.get().procedural.cemAnimation
                && CemContent.hasContent()) {
            playCemArmYield(p, fadeTicks);
            return;
        }
        play(p, layerFor(p, layer), animId, mask, fadeTicks, positionFromBelow, mirror,
                layer == Layer.BASE ? pinnedArmCrouchComp(p) : null);
    }

    /**
     * Arm crouch compensation switch for masked base clips. Always false while not crouching;
     * otherwise the verdict is re-evaluated at most every 25 ms and cached in between.
     */
    private static BooleanSupplier pinnedArmCrouchComp(AbstractClientPlayer p) {
        return new BooleanSupplier() {
            // The stamp and cached verdict live in this one supplier, so each masked base clip
            // keeps its own 25 ms throttle and never shares it with another play.
            private long stamp = Long.MIN_VALUE;
            private boolean pinned;

            @Override
            public boolean getAsBoolean() {
                // Not crouching returns false at once and leaves the cached verdict and stamp
                // untouched.
                if (!p.isCrouching()) {
                    return false;
                }
                long now = System.nanoTime();
                if (stamp == Long.MIN_VALUE || now - stamp > 25_000_000L) {
                    stamp = now;
                    // Pinned when a mixin animation holds the arms in a standing pose, or when
                    // Better Combat owns the arms on a stack it does not share.
                    pinned = MixinAnimCompat.armsPosePinnedStanding(p)
                            || (BetterCombatCompat.bcOwnsArms(p)
                            && !BetterCombatCompat.isSharedStack(p));
                }
                return pinned;
            }
        };
    }

    /**
     * Toggle arm yielding on the current base-layer animation in place: yielding wraps it in a
     * body/legs/torso mask (plus head unless another mixin animation owns the arms), not yielding
     * unwraps an existing mask. Returns false when there is no base layer or animation.
     */
    public static boolean retargetBaseArmYield(AbstractClientPlayer p, boolean yieldArms) {
        ModifierLayer<IAnimation> layer = lowerLayer(p);
        if (layer == null) {
            return false;
        }
        IAnimation current = layer.getAnimation();
        if (current == null) {
            return false;
        }
        // Unmasking swaps back to the wrapped animation with a zero-tick fade. With no mask
        // present nothing changes, but the call still reports true.
        if (!yieldArms) {
            if (current instanceof PartMaskAnimation pm) {
                layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(0, FADE_EASING), pm.delegate());
            }
            return true;
        }
        // An existing mask is kept as it is, even if it was built with a different head choice.
        if (current instanceof PartMaskAnimation) {
            return true;
        }
        // The head is left out of the kept set while a mixin animation owns the arms, so that
        // animation gets the head as well.
        Set<String> kept = BoneGroups.parseMask(MixinAnimCompat.ownsArms(p)
                ? "body,legs,torso"
                : "body,legs,torso,head");
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(0, FADE_EASING),
                new PartMaskAnimation(current, kept, false));
        return true;
    }

    /**
     * Cross-blend the base layer into the CEM animation under a full-body mask whose
     * head and arm channels can yield. The yield predicate is re-evaluated at most
     * every 25 ms: each arm yields while it is the using or swinging arm (or when
     * nothing is in use or swinging), both yield while Better Combat owns the arms,
     * and the head yields while another mixin animation owns the arms.
     */
    private static void playCemArmYield(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = lowerLayer(p);
        if (layer == null) {
            return;
        }
        // Only an already masked CEM animation counts as current. An unmasked CEM base started by
        // playCemAnimation is replaced by a fresh masked instance.
        if (layer.getAnimation() instanceof PartMaskAnimation pm
                && CemContent.isCurrent(pm.delegate())) {
            return;
        }
        IAnimation cem = CemContent.newAnimation(p);
        if (cem == null) {
            return;
        }
        Set<String> all = BoneGroups.parseMask("body,legs,torso,head,arms");
        Predicate<String> armYield = new Predicate<>() {
            // Per-predicate cache state. Until the first refresh, both arms yield and the head
            // does not.
            private long stamp = Long.MIN_VALUE;
            private boolean right = true;
            private boolean left = true;
            private boolean head;

            @Override
            public boolean test(String normName) {
                // Bone names arrive normalized, so only "rightarm", "leftarm" and "head" can
                // yield. Every other channel of the full-body mask always stays with the CEM
                // animation.
                boolean isRight = normName.equals("rightarm");
                boolean isHead = normName.equals("head");
                if (!(isRight || isHead || normName.equals("leftarm"))) {
                    return false;
                }
                long now = System.nanoTime();
                // At most one ownership check per 25 ms, however many bones are tested in between.
                // For example, bones tested 10 ms apart reuse the verdict from the earlier test.
                if (stamp == Long.MIN_VALUE || now - stamp > 25_000_000L) {
                    stamp = now;
                    boolean both = BetterCombatCompat.bcOwnsArms(p);
                    // Better Combat owning the arms overrides the per-arm rule and makes both arms
                    // yield.
                    right = both || armYieldsNow(p, true);
                    left = both || armYieldsNow(p, false);
                    // The head follows mixin arm ownership here, matching the head drop in
                    // retargetBaseArmYield.
                    head = MixinAnimCompat.ownsArms(p);
                }
                return isHead ? head : (isRight ? right : left);
            }
        };
        layer.replaceAnimationWithFade(
            AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING),
            new PartMaskAnimation(cem, all, false, null, armYield)
                    .yieldPositionWhenDisplacing(() -> CemPlayerAnimation.isDisplacing(p))
        );
    }

    /**
     * Whether the player is currently swinging.
     */
    public static boolean isSwinging(AbstractClientPlayer p) {
        return p.isSwinging();
    }

    /**
     * Hand of the current swing, or {@code null} when not swinging.
     */
    public static InteractionHand swingHand(AbstractClientPlayer p) {
        LivingEntity.SwingDescription swing = p.getCurrentSwing();
        return swing == null ? null : swing.hand();
    }

    /**
     * Swing progress for the given partial tick.
     */
    public static float attackAnim(AbstractClientPlayer p, float partial) {
        return p.getSwingAnimation(partial);
    }

    /**
     * Whether the given physical arm yields this tick: the using arm while an item is in use,
     * the swinging arm while swinging, and both otherwise.
     */
    private static boolean armYieldsNow(AbstractClientPlayer p, boolean rightArm) {
        if (p.isUsingItem()) {
            // The item-in-use hand takes precedence over a swing. Only that hand's physical arm
            // yields.
            return isPhysicalRightHand(p, p.getUsedItemHand()) == rightArm;
        }
        if (isSwinging(p)) {
            InteractionHand hand = swingHand(p);
            if (hand == null) {
                // A swing with no recorded hand yields both arms, the same as when idle.
                return true;
            }
            return isPhysicalRightHand(p, hand) == rightArm;
        }
        return true;
    }

    /**
     * Whether a clip must be mirrored to play on the given hand.
     */
    public static boolean mirrorForHand(AbstractClientPlayer p, InteractionHand hand) {
        return ActionLogic.mirrorForHand(p.getMainArm() == HumanoidArm.RIGHT,
                hand == InteractionHand.MAIN_HAND);
    }

    /**
     * Whether the given hand is the physical right arm (the inverse of {@link #mirrorForHand}).
     */
    private static boolean isPhysicalRightHand(AbstractClientPlayer p, InteractionHand hand) {
        // A hand whose clip needs no mirroring is treated as the physical right arm.
        return !mirrorForHand(p, hand);
    }

    public static void playMasked(
        AbstractClientPlayer p,
        Layer layer,
        Identifier animId,
        String maskSpec,
        int fadeTicks,
        boolean positionFromBelow
    ) {
        playMasked(p, layer, animId, maskSpec, fadeTicks, positionFromBelow, false);
    }

    /** Play an {@link AnimSpec} additively on its layer; upper-layer clips override the arm bones. */
    public static void play(AbstractClientPlayer p, AnimSpec spec, int fade, boolean mirror) {
        if (spec == null) return;
        // Only upper-layer specs override the arm bones' rotation. Base-layer specs pass no
        // override set.
        playAdditive(p, spec.layer(), spec.animId(), fade,
                spec.layer() == Layer.UPPER ? BoneGroups.ARMS : null, mirror);
    }

    /**
     * Play the Carry On hold animation on the upper layer.
     */
    public static void playCarryOnHold(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = upperLayer(p);
        if (layer == null) {
            return;
        }
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTicks, ADDITIVE_FADE_IN_EASING),
                new CarryOnHoldAnimation(p));
    }

    /**
     * Play the swap-hands animation on the upper layer.
     */
    public static void playSwapHands(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = upperLayer(p);
        if (layer == null) {
            return;
        }
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTicks, ADDITIVE_FADE_IN_EASING),
                new SwapHandsAnimation(p));
    }

    // === State Queries ===

    /**
     * Whether any player animation layer other than SmoothAnim's four and Better Combat's
     * is currently active for this player.
     */
    public static boolean hasOtherActiveLayer(AbstractClientPlayer p) {
        // With no animation manager or no layer list, no other layer counts as active.
        AvatarAnimManager mgr = PlayerAnimationAccess.getPlayerAnimManager(p);
        if (mgr == null) {
            return false;
        }
        List<?> layers = mgr.getLayers();
        if (layers == null) {
            return false;
        }
        ModifierLayer<IAnimation> ourLower = lowerLayer(p);
        ModifierLayer<IAnimation> ourUpper = upperLayer(p);
        ModifierLayer<IAnimation> ourLean = layer(p, LEAN_LAYER_ID);
        ModifierLayer<IAnimation> ourLantern = layer(p, LANTERN_LAYER_ID);
        // Entries that are not pairs, or whose right side is not an IAnimation, are skipped.
        // SmoothAnim's own layers are matched by identity.
        for (Object entryObj : layers) {
            if (!(entryObj instanceof Pair<?, ?> entry)) continue;
            Object rightObj = entry.right();
            if (!(rightObj instanceof IAnimation l)) continue;
            if (l == ourLower || l == ourUpper || l == ourLean || l == ourLantern) continue;
            // Better Combat layers are excluded here because armsOwnedExternally already checks
            // Better Combat ownership separately.
            if (BetterCombatCompat.isBcOwnedLayer(l)) continue;
            if (l.isActive()) return true;
        }
        return false;
    }

    // === Clearing ===

    /**
     * Clear the base and upper layers with a fade and reset lantern physics.
     */
    public static void clearAll(AbstractClientPlayer p) {
        // Both action layers use a fixed two-tick fade. The lean layer is left running.
        clearBase(p, 2);
        clearUpper(p, 2);
        resetLantern(p);
    }

    /** Clear the base layer with a fade. */
    public static void clearBase(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = lowerLayer(p);
        if (layer != null) {
            // Fading to null clears the layer instead of swapping in a new clip.
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING), null);
        }
    }

    /** Clear the upper layer with a fade. */
    public static void clearUpper(AbstractClientPlayer p, int fadeTicks) {
        ModifierLayer<IAnimation> layer = upperLayer(p);
        if (layer != null) {
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fadeTicks, FADE_EASING), null);
        }
    }

    /** Advance the lean composer and lantern physics by one step. */
    public static void tickProceduralLayers(AbstractClientPlayer p) {
        PoseComposer composer = poseComposer(p);
        LanternPhysicsAnimation lantern = lanternAnimation(p);
        // Nothing is ticked when neither procedural layer exists for this player.
        if (composer == null && lantern == null) {
            return;
        }
        // The composer and lantern physics are advanced with the same data instance in each step.
        AnimationData data = new AnimationData(1f, 0f, false);
        if (composer != null) {
            composer.tick(data);
        }
        if (lantern != null) {
            lantern.tick(data);
        }
    }
}

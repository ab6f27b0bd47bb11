package com.seldania.smoothplayeranimations.anim;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.ItemStack;

/** Bridges SmoothAnim with the Better Combat mod (all of its reflection is here). */
public final class BetterCombatCompat {

    private BetterCombatCompat() {}

    /** True when the Better Combat mod is present; every hook below guards on this. */
    public static final boolean BETTER_COMBAT_PRESENT = FabricLoader.getInstance().isModLoaded("bettercombat");
    private static boolean bcWeaponResolved;
    private static boolean bcWeaponPresent;
    private static Method bcGetAttributes;
    private static Method bcIsTwoHanded;
    private static Method bcGetPose;

    /** Attack hook state, shared by both library modes. */
    private static boolean bcAttackResolved;
    private static boolean bcAttackPresent;
    private static boolean bcAttackModern;
    private static Field bcAttackAnimField;

    /** Modern mode (PlayerAnimLib / BC 3.x). */
    private static Method bcStackIsActive;
    private static Method bcStackGetTriggered;
    private static Field bcStackBaseField;
    private static Method bcPalLayerIsActive;
    private static Method bcStackGetCurrentAnim;
    private static Method bcAnimBoneAnimations;

    /** Torso patch: BC attack animations without a "torso" bone get an explicit neutral one. */
    private static Method bcGetModAnimations;
    private static Object bcNeutralTorso;
    private static Method bcAnimData;
    private static Method bcExtraDataPut;

    /** Legacy mode (KosmX / BC 2.x). */
    private static Field bcSubStackBaseField;
    private static Method bcLayerIsActive;
    private static Method bcLayerGetAnimation;
    private static Class<?> bcKeyframeCls;
    private static Method bcGetCurrentTick;
    private static Method bcGetStopTick;
    private static final int BC_RELEASE_LEAD = 8;

    /**
     * Resolves BC's {@code WeaponRegistry.getAttributes(ItemStack)} and
     * {@code WeaponAttributes} ({@code isTwoHanded()}, and {@code pose()} when available)
     * reflectively, once. Success or failure is logged once.
     */
    private static void resolveBcWeapon() {
        if (bcWeaponResolved) return;
        // Marked before any lookup, so a failed resolution is logged once and never retried.
        bcWeaponResolved = true;
        try {
            Class<?> registryCls = Class.forName("net.bettercombat.logic.WeaponRegistry");
            Class<?> attributesCls = Class.forName("net.bettercombat.api.WeaponAttributes");
            bcGetAttributes = registryCls.getMethod("getAttributes", ItemStack.class);
            bcIsTwoHanded = attributesCls.getMethod("isTwoHanded");
            try {
                bcGetPose = attributesCls.getMethod("pose");
            } catch (Throwable ignored) {
                // The pose lookup is optional; only the registry and isTwoHanded lookups decide
                // bcWeaponPresent.
                bcGetPose = null; // absence degrades detection to isTwoHanded() alone
            }
            bcWeaponPresent = true;
            SmoothAnim.LOGGER.info("[SmoothAnim BC-compat] BC weapon attributes resolved OK; two-handed hold-pose detection active.");
        } catch (Throwable t) {
            bcWeaponPresent = false;
            SmoothAnim.LOGGER.warn("[SmoothAnim BC-compat] BC weapon attributes NOT resolved: {} — {} (two-handed weapons may not yield their arms while merely held)",
                    t.getClass().getSimpleName(), t.getMessage());
        }
    }

    /**
     * True when the main-hand item is a two-handed BC weapon with a non-blank hold pose
     * (or any two-handed BC weapon when the pose can't be read). Any reflection failure
     * yields false; always false when Better Combat is absent.
     */
    public static boolean mainHandHasTwoHandedHoldPose(AbstractClientPlayer p) {
        if (!BETTER_COMBAT_PRESENT) return false;
        resolveBcWeapon();
        if (!bcWeaponPresent) return false;
        try {
            Object attrs = bcGetAttributes.invoke(null, p.getMainHandItem());
            if (attrs == null) return false;
            // A null or non-Boolean result counts as not two-handed.
            if (!Boolean.TRUE.equals(bcIsTwoHanded.invoke(attrs))) return false;
            if (bcGetPose == null) return true; // two-handed and can't read the pose: treat as holdable
            Object pose = bcGetPose.invoke(attrs);
            // Only a non-blank pose string counts.
            return pose instanceof String s && !s.isBlank();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Resolves the BC attack hook once. The {@code betterCombatLibrary} config setting selects
     * which library APIs are tried: modern (PlayerAnimLib) first, then legacy (KosmX).
     * Both modes require the {@code AbstractClientPlayer.attackAnimation} field.
     */
    private static void resolveBcAttack() {
        if (bcAttackResolved) return;
        bcAttackResolved = true;
        SmoothAnimConfig.BcLibrary mode = SmoothAnimConfig.get().general.betterCombatLibrary;
        // LEGACY_KOSMX skips the modern lookup and MODERN_PAL skips the legacy one; any other mode
        // tries both, modern first.
        boolean tryModern = mode != SmoothAnimConfig.BcLibrary.LEGACY_KOSMX;
        boolean tryLegacy = mode != SmoothAnimConfig.BcLibrary.MODERN_PAL;

        // Field required by both modes; its absence skips everything.
        try {
            // If this field is missing, both modes are unusable. bcAttackResolved is already set,
            // so the hook stays off for the session.
            bcAttackAnimField = AbstractClientPlayer.class.getDeclaredField("attackAnimation");
            bcAttackAnimField.setAccessible(true);
        } catch (Throwable t) {
            bcAttackPresent = false;
            SmoothAnim.LOGGER.warn("[SmoothAnim BC-compat] BC attack hook NOT resolved (BC absent?): {} — {}",
                    t.getClass().getSimpleName(), t.getMessage());
            return;
        }

        // Modern wins when both would resolve. bcAttackModern then decides which set of fields the
        // readers below use.
        if (tryModern && resolveBcAttackModern()) {
            bcAttackModern = true;
            bcAttackPresent = true;
            SmoothAnim.LOGGER.info("[SmoothAnim BC-compat] BC attack hook = MODERN (PlayerAnimLib / BC 3.x).");
            return;
        }
        if (tryLegacy && resolveBcAttackLegacy()) {
            bcAttackModern = false;
            bcAttackPresent = true;
            SmoothAnim.LOGGER.info("[SmoothAnim BC-compat] BC attack hook = LEGACY (KosmX / BC 2.x).");
            return;
        }
        bcAttackPresent = false;
        SmoothAnim.LOGGER.warn("[SmoothAnim BC-compat] BC attack hook NOT resolved for mode {} (attacks won't trigger full-body yield).", mode);
    }

    private static boolean resolveBcAttackModern() {
        try {
            Class<?> stackCls = Class.forName("net.bettercombat.client.animation.AttackAnimationStack");
            // Only this lookup is mandatory for modern mode; each later block may fail alone and
            // leaves its fields null.
            bcStackIsActive = stackCls.getMethod("isActive");
            try {
                bcStackGetTriggered = stackCls.getMethod("getTriggeredAnimation");
            } catch (Throwable ignored) {
                // optional
            }
            try {
                // If this lookup succeeds but the next one fails, bcStackBaseField is left set
                // while bcPalLayerIsActive stays null.
                bcStackBaseField = stackCls.getField("base");
                bcPalLayerIsActive = Class.forName("com.zigythebird.playeranimcore.animation.layered.ModifierLayer").getMethod("isActive");
            } catch (Throwable ignored) {
                // optional
            }
            try {
                // If this lookup succeeds but the next one fails, bcStackGetCurrentAnim can be set
                // while bcAnimBoneAnimations stays null. Readers check both.
                bcStackGetCurrentAnim = stackCls.getMethod("getCurrentAnimationInstance");
                bcAnimBoneAnimations = Class.forName("com.zigythebird.playeranimcore.animation.Animation").getMethod("boneAnimations");
            } catch (Throwable ignored) {
                // optional; the attack mask then falls back to fixed bone groups
            }
            // Torso patch: builds a neutral torso BoneAnimation (empty keyframe stacks); failure only disables the patch.
            try {
                bcGetModAnimations = Class.forName("com.zigythebird.playeranim.animation.PlayerAnimResources").getMethod("getModAnimations", String.class);
                Class<?> animCls = Class.forName("com.zigythebird.playeranimcore.animation.Animation");
                Class<?> extraDataCls = Class.forName("com.zigythebird.playeranimcore.animation.ExtraAnimationData");
                bcAnimData = animCls.getMethod("data");
                bcExtraDataPut = extraDataCls.getMethod("put", String.class, Object.class);
                Class<?> boneAnimCls = Class.forName("com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation");
                Class<?> keyframeStackCls = Class.forName("com.zigythebird.playeranimcore.animation.keyframe.KeyframeStack");
                Constructor<?> keyframeStackCtor = keyframeStackCls.getConstructor(List.class, List.class, List.class);
                // One empty stack fills all three slots. Through bcNeutralTorso it is also shared
                // by every patched animation.
                Object emptyStack = keyframeStackCtor.newInstance(List.of(), List.of(), List.of());
                Constructor<?> boneAnimCtor = boneAnimCls.getConstructor(keyframeStackCls, keyframeStackCls, keyframeStackCls, List.class);
                bcNeutralTorso = boneAnimCtor.newInstance(emptyStack, emptyStack, emptyStack, List.<Object>of());
            } catch (Throwable t) {
                // A null torso disables patchBcAttackAnimations, even if bcGetModAnimations or
                // bcAnimData were set before the failure.
                bcNeutralTorso = null;
                SmoothAnim.LOGGER.warn("[SmoothAnim BC-compat] Torso-patch reflection failed: {} — {}",
                        t.getClass().getSimpleName(), t.getMessage());
            }
            // Modern mode counts as resolved even when every optional lookup failed.
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean resolveBcAttackLegacy() {
        try {
            Class<?> subStackCls = Class.forName("net.bettercombat.client.animation.AttackAnimationSubStack");
            Class<?> modifierLayerCls = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer");
            bcSubStackBaseField = subStackCls.getField("base");
            bcLayerIsActive = modifierLayerCls.getMethod("isActive");
            bcLayerGetAnimation = modifierLayerCls.getMethod("getAnimation");
            bcKeyframeCls = Class.forName("dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer");
            bcGetCurrentTick = bcKeyframeCls.getMethod("getCurrentTick");
            bcGetStopTick = bcKeyframeCls.getMethod("getStopTick");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True while BC's attack animation layer is active on this player. Modern mode asks the
     * attack stack's {@code isActive()}; legacy mode asks the sub-stack's base layer.
     * Any reflection failure yields false.
     */
    public static boolean isBcAttackActive(AbstractClientPlayer p) {
        if (!BETTER_COMBAT_PRESENT) return false;
        resolveBcAttack();
        if (!bcAttackPresent) return false;
        try {
            // Holds the modern stack or the legacy sub-stack, depending on which mode resolved.
            Object stack = bcAttackAnimField.get(p);
            if (stack == null) return false;
            if (bcAttackModern) {
                return Boolean.TRUE.equals(bcStackIsActive.invoke(stack));
            }
            Object baseLayer = bcSubStackBaseField.get(stack);
            // A missing base layer counts as inactive.
            return baseLayer != null && Boolean.TRUE.equals(bcLayerIsActive.invoke(baseLayer));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Like {@link #isBcAttackActive}, but in legacy mode a keyframed attack stops counting
     * {@code BC_RELEASE_LEAD} ticks before its stop tick.
     */
    public static boolean isBcAttacking(AbstractClientPlayer p) {
        if (!BETTER_COMBAT_PRESENT) return false;
        resolveBcAttack();
        if (!bcAttackPresent) return false;
        if (bcAttackModern) return isBcAttackActive(p);
        try {
            Object stack = bcAttackAnimField.get(p);
            if (stack == null) return false;
            Object baseLayer = bcSubStackBaseField.get(stack);
            if (baseLayer == null || !Boolean.TRUE.equals(bcLayerIsActive.invoke(baseLayer))) return false;
            Object inner = bcLayerGetAnimation.invoke(baseLayer);
            // Without a keyframe player the end can't be measured: the active layer counts as attacking.
            if (inner == null || !bcKeyframeCls.isInstance(inner)) return true;
            int cur = ((Number) bcGetCurrentTick.invoke(inner)).intValue();
            int stop = ((Number) bcGetStopTick.invoke(inner)).intValue();
            // An attack no longer than the lead counts as attacking for its whole active span.
            // Otherwise, with stop 20, it counts for ticks 0 to 11 and ends at 12.
            if (stop <= BC_RELEASE_LEAD) return true;
            return cur < stop - BC_RELEASE_LEAD;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** True when the modern (PlayerAnimLib) BC attack hook is in use. */
    public static boolean isSharedStack(AbstractClientPlayer p) {
        if (!BETTER_COMBAT_PRESENT) return false;
        resolveBcAttack();
        return bcAttackPresent && bcAttackModern;
    }

    /**
     * Adds a neutral "torso" bone to every registered BC attack animation lacking one and marks
     * it with {@code easeBeforeKeyframe}. Returns false only when BC's animation map is missing
     * or empty.
     */
    public static boolean patchBcAttackAnimations() {
        // Absent BC, or a torso patch that could not be resolved, counts as success. Only a
        // missing or empty map returns false.
        if (!BETTER_COMBAT_PRESENT) return true;
        resolveBcAttack();
        if (!bcAttackModern || bcGetModAnimations == null || bcAnimBoneAnimations == null || bcNeutralTorso == null) {
            return true;
        }
        try {
            Object map = bcGetModAnimations.invoke(null, "bettercombat");
            if (!(map instanceof Map<?, ?> anims) || anims.isEmpty()) return false;
            int patched = 0;
            for (Object anim : anims.values()) {
                Object bones = bcAnimBoneAnimations.invoke(anim);
                // Animations that already have a torso bone are left alone, so running this again
                // patches only those still lacking one.
                if (bones instanceof Map<?, ?> bm && !bm.containsKey("torso")) {
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> mut = (Map<Object, Object>) bm;
                    mut.put("torso", bcNeutralTorso);
                    if (bcAnimData != null && bcExtraDataPut != null) {
                        try { bcExtraDataPut.invoke(bcAnimData.invoke(anim), "easeBeforeKeyframe", Boolean.TRUE); }
                        catch (Throwable ignored) { /* the torso patch still applies without the flag */ }
                    }
                    patched++;
                }
            }
            SmoothAnim.LOGGER.info("[SmoothAnim BC-compat] Torso-patched {} of {} BC attack animation(s).", patched, anims.size());
            return true;
        } catch (Throwable t) {
            SmoothAnim.LOGGER.warn("[SmoothAnim BC-compat] Torso patch failed: {} — {}", t.getClass().getSimpleName(), t.getMessage());
            // A reflection failure still returns true, unlike a missing or empty map.
            return true;
        }
    }

    /**
     * Comma-separated bone mask during a BC attack: body and legs, plus the bones BC's current
     * attack animation keys, or head and both arms when those can't be determined.
     */
    public static String bcAttackBaseMask(AbstractClientPlayer p) {
        // A HashSet gives no fixed order to the joined names. With no keyframed bones the result
        // holds body, right_leg, left_leg, head, right_arm and left_arm in any order.
        Set<String> mask = new HashSet<>();
        mask.add("body");
        mask.add("right_leg");
        mask.add("left_leg");
        // Returns null unless the modern hook has already resolved; this path never triggers
        // resolution itself.
        Set<String> keyframed = bcAttackKeyframedBones(p);
        if (keyframed != null && !keyframed.isEmpty()) {
            mask.addAll(keyframed); // track BC's actual bone set
        } else {
            mask.add("head");
            mask.add("right_arm");
            mask.add("left_arm");
        }
        return String.join(",", mask);
    }

    /** Bone names of BC's current attack animation; null when unavailable. */
    private static Set<String> bcAttackKeyframedBones(AbstractClientPlayer p) {
        if (bcAttackModern && bcStackGetCurrentAnim != null && bcAnimBoneAnimations != null) {
            try {
                Object stack = bcAttackAnimField.get(p);
                if (stack == null) return null;
                Object anim = bcStackGetCurrentAnim.invoke(stack);
                if (anim == null) return null;
                Object bones = bcAnimBoneAnimations.invoke(anim);
                if (!(bones instanceof Map<?, ?> bm) || bm.isEmpty()) return null;
                Set<String> out = new HashSet<>();
                for (Object key : bm.keySet()) {
                    // Keys are stored as strings; null keys are dropped.
                    if (key != null) out.add(key.toString());
                }
                return out;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /** True when BC controls the arms: a two-handed hold pose or an ongoing attack. */
    public static boolean bcOwnsArms(AbstractClientPlayer p) {
        if (!BETTER_COMBAT_PRESENT) return false;
        // Short-circuits, so the attack hook is resolved only once a call finds no hold pose.
        return mainHandHasTwoHandedHoldPose(p) || isBcAttacking(p);
    }

    /** True if the given layer's class is in BC's {@code net.bettercombat.} package; matched by name. */
    public static boolean isBcOwnedLayer(Object layer) {
        // Matches by class-name prefix, so no BC class has to be loaded.
        return BETTER_COMBAT_PRESENT && layer != null && layer.getClass().getName().startsWith("net.bettercombat.");
    }
}

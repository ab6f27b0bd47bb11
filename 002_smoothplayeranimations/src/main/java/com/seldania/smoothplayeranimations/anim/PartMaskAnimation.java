package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Lets a wrapped animation drive only a chosen subset of bones. Bones outside the allowed set are left
 * to the layers below.
 *
 * <p>With {@code positionFromBelow=true}, the position of allowed bones (optionally narrowed to a
 * whitelist, and never the item bones) is held at the value from the layers below while the rest of the
 * pose plays from the wrapped animation. A rotation predicate can likewise hold the rotation of matching
 * bones from below.
 */
public final class PartMaskAnimation implements IAnimation {

    private final IAnimation delegate;
    private final Set<String> allowedBones;
    /** Hold the allowed bones' <em>position</em> from the layers below (see {@link #passesPositionThrough}). */
    private final boolean positionFromBelow;
    /**
     * When {@link #positionFromBelow} is set, the allowed bones whose position is held from below (an
     * explicit whitelist). The item bones {@code right_item}/{@code left_item} are never held. Null = every
     * allowed (non-item) bone's position is held.
     */
    private final Set<String> positionPassthroughBones;
    /** Names pre-normalized (lowercase, no underscores) so {@link #isAllowed} can match case/underscore-insensitively. */
    private final Set<String> allowedNormalized;
    /** Same for {@link #positionPassthroughBones}; null when that set is null. */
    private final Set<String> passthroughNormalized;
    /**
     * Hold an allowed bone's <b>rotation</b> (and bend) from the layers below when this predicate matches
     * its normalized name. Null = never.
     */
    private final Predicate<String> rotationFromBelowTest;
    /**
     * Queried for a non-arm bone whose rotation is held from below and whose position isn't: when true,
     * its position is held from below as well. {@code null} = inert.
     */
    private BooleanSupplier yieldPositionWhenDisplacing;
    /**
     * Queried for arm bones; when true, the arm's Y position is clamped to at most
     * {@code -CROUCH_ARM_DROP} (for disallowed arms, and for allowed arms whose position is held from
     * below). {@code null} = inert.
     */
    private BooleanSupplier armCrouchCompensation;
    /**
     * Example: with compensation on, an arm posY of 0 becomes -3.2, while -5 stays -5 because min
     * never raises it.
     */
    private static final float CROUCH_ARM_DROP = 3.2f;

    public PartMaskAnimation(IAnimation delegate, Set<String> allowedBones) {
        this(delegate, allowedBones, false, null);
    }

    public PartMaskAnimation(IAnimation delegate, Set<String> allowedBones, boolean positionFromBelow) {
        this(delegate, allowedBones, positionFromBelow, null);
    }

    public PartMaskAnimation(IAnimation delegate, Set<String> allowedBones, boolean positionFromBelow,
                             Set<String> passthroughBones) {
        this(delegate, allowedBones, positionFromBelow, passthroughBones, null);
    }

    public PartMaskAnimation(IAnimation delegate, Set<String> allowedBones, boolean positionFromBelow,
                             Set<String> passthroughBones, Predicate<String> rotationFromBelowTest) {
        this.delegate = delegate;
        this.allowedBones = allowedBones;
        this.positionFromBelow = positionFromBelow;
        this.positionPassthroughBones = passthroughBones;
        this.allowedNormalized = normalizeAll(allowedBones);
        // The passthrough set is normalized only when non-null, which keeps passthroughNormalized
        // non-null exactly when positionPassthroughBones is.
        this.passthroughNormalized = passthroughBones == null ? null : normalizeAll(passthroughBones);
        this.rotationFromBelowTest = rotationFromBelowTest;
    }

    /** The wrapped animation. */
    public IAnimation delegate() { return delegate; }

    /** Chained setter for {@link #yieldPositionWhenDisplacing}. */
    public PartMaskAnimation yieldPositionWhenDisplacing(BooleanSupplier s) { this.yieldPositionWhenDisplacing = s; return this; }

    /** Chained setter for {@link #armCrouchCompensation}. */
    public PartMaskAnimation armCrouchCompensation(BooleanSupplier s) { this.armCrouchCompensation = s; return this; }

    /** Is this (normalized) bone an arm (right/left arm)? */
    private static boolean isArm(String norm) { return norm.equals("rightarm") || norm.equals("leftarm"); }

    /** Should THIS bone get the arm Y clamp? An arm with the compensation on. */
    private boolean compensateArm(String norm) {
        // The supplier is only queried for arm bones, and only after the null and arm checks pass.
        return armCrouchCompensation != null && isArm(norm) && armCrouchCompensation.getAsBoolean();
    }

    private static Set<String> normalizeAll(Set<String> bones) {
        // Spellings that normalize alike collapse into one entry; a null element would throw here.
        Set<String> out = new HashSet<>();
        for (String b : bones) out.add(normalize(b));
        return out;
    }

    @Override
    public boolean isActive() { return delegate.isActive(); }

    @Override
    public void tick(AnimationData state) { delegate.tick(state); }

    @Override
    public void setupAnim(AnimationData state) { delegate.setupAnim(state); }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        String name = bone.getName();
        String norm = normalize(name);
        // Disallowed bones never reach the delegate.
        if (!isAllowed(name, norm)) {
            // Not part of the wrapped part: left to the layers below, apart from the arm Y clamp.
            if (compensateArm(norm)) {
                // This clamp writes the value coming from below directly, since the delegate isn't
                // involved.
                Bones.posY(bone, Math.min(Bones.posY(bone), -CROUCH_ARM_DROP));
            }
            return;
        }
        // Capture the values from the layers below before the delegate overwrites them.
        boolean keepBelowPos = positionFromBelow && passesPositionThrough(name, norm);
        // These zeros are never written unless keepBelowPos is true.
        float bx = 0f, by = 0f, bz = 0f;
        if (keepBelowPos) {
            bx = Bones.posX(bone);
            by = Bones.posY(bone);
            bz = Bones.posZ(bone);
        }
        // The predicate receives the normalized name, such as "rightarm", not the bone's own
        // spelling.
        boolean keepBelowRot = rotationFromBelowTest != null && rotationFromBelowTest.test(norm);
        float bxR = 0f, byR = 0f, bzR = 0f, bbR = 0f;
        if (keepBelowRot) {
            bxR = Bones.rotX(bone);
            byR = Bones.rotY(bone);
            bzR = Bones.rotZ(bone);
            bbR = Bones.bend(bone);
            // Non-arm bones with held rotation also hold their position while displacing.
            if (!keepBelowPos && !isArm(norm) && yieldPositionWhenDisplacing != null
                    && yieldPositionWhenDisplacing.getAsBoolean()) {
                keepBelowPos = true;
                bx = Bones.posX(bone);
                by = Bones.posY(bone);
                bz = Bones.posZ(bone);
            }
        }

        // Everything held was read before this call because the delegate may overwrite the bone's
        // values.
        PlayerAnimBone result = Bones.transform(delegate, bone);
        if (keepBelowPos) {
            Bones.posX(result, bx);
            Bones.posY(result, by);
            Bones.posZ(result, bz);
        }
        if (keepBelowRot) {
            Bones.rotX(result, bxR);
            Bones.rotY(result, byR);
            Bones.rotZ(result, bzR);
            Bones.bend(result, bbR);
        }
        // Arms whose position comes from the delegate are not clamped; only held or disallowed
        // arms are.
        if (keepBelowPos && compensateArm(norm)) {
            Bones.posY(result, Math.min(Bones.posY(result), -CROUCH_ARM_DROP));
        }
    }

    /** Is this bone's position held from below (when {@link #positionFromBelow} is set)? */
    private boolean passesPositionThrough(String name, String norm) {
        // The item bones are never held from below.
        if (norm.equals("rightitem") || norm.equals("leftitem")) return false;
        // With no whitelist, every allowed non-item bone holds its position.
        if (positionPassthroughBones == null) return true; // every allowed bone
        // passthroughNormalized is non-null here because it was built from this same non-null set.
        return positionPassthroughBones.contains(name) || passthroughNormalized.contains(norm);
    }

    /** Is this bone part of the wrapped animation (matches the original name or its normalized form)? */
    private boolean isAllowed(String name, String norm) {
        if (allowedBones.contains(name)) return true;
        return allowedNormalized.contains(norm);
    }

    /** Strip underscores and lowercase, so right_item/rightItem spellings all match. */
    private static String normalize(String s) {
        // Example: "Right_Arm" and "rightArm" both become "rightarm". A null name throws.
        return s.replace("_", "").toLowerCase(Locale.ROOT);
    }

    @NotNull
    @Override
    public FirstPersonMode getFirstPersonMode() { return delegate.getFirstPersonMode(); }

    @NotNull
    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration() { return delegate.getFirstPersonConfiguration(); }
}

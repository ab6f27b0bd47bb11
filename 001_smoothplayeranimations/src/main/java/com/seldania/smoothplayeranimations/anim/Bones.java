/*
 * Static getter and setter pairs, overloaded by arity, read and write each scalar of a
 * PlayerAnimBone: the three position, rotation and scale components plus bend. Whole-bone
 * operations are built on those pairs: copying one bone's transform to another, resetting to a
 * neutral pose, and filling a bone from an animation. Every method works on the bone passed in and
 * keeps no state of its own.
 */
package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import org.jetbrains.annotations.NotNull;

/**
 * Field-level accessors for playerAnimCore {@link PlayerAnimBone}.
 */
public final class Bones {
    private Bones() {
    }

    /**
     * Getters return the component's float value; the matching setters write straight into the
     * same bone's vectors.
     */
    public static float posX(PlayerAnimBone b) {
        return b.position.x;
    }

    public static float posY(PlayerAnimBone b) {
        return b.position.y;
    }

    public static float posZ(PlayerAnimBone b) {
        return b.position.z;
    }

    public static float rotX(PlayerAnimBone b) {
        return b.rotation.x;
    }

    public static float rotY(PlayerAnimBone b) {
        return b.rotation.y;
    }

    public static float rotZ(PlayerAnimBone b) {
        return b.rotation.z;
    }

    public static float scaleX(PlayerAnimBone b) {
        return b.scale.x;
    }

    public static float scaleY(PlayerAnimBone b) {
        return b.scale.y;
    }

    public static float scaleZ(PlayerAnimBone b) {
        return b.scale.z;
    }

    public static float bend(PlayerAnimBone b) {
        return b.bend;
    }

    public static void posX(PlayerAnimBone b, float v) {
        b.position.x = v;
    }

    public static void posY(PlayerAnimBone b, float v) {
        b.position.y = v;
    }

    public static void posZ(PlayerAnimBone b, float v) {
        b.position.z = v;
    }

    public static void rotX(PlayerAnimBone b, float v) {
        b.rotation.x = v;
    }

    public static void rotY(PlayerAnimBone b, float v) {
        b.rotation.y = v;
    }

    public static void rotZ(PlayerAnimBone b, float v) {
        b.rotation.z = v;
    }

    public static void scaleX(PlayerAnimBone b, float v) {
        b.scale.x = v;
    }

    public static void scaleY(PlayerAnimBone b, float v) {
        b.scale.y = v;
    }

    public static void scaleZ(PlayerAnimBone b, float v) {
        b.scale.z = v;
    }

    public static void bend(PlayerAnimBone b, float v) {
        b.bend = v;
    }

    /**
     * Copies all ten scalars, including bend, so the target ends up in the same pose. Copying a
     * bone onto itself leaves it unchanged.
     */
    public static void copyTransform(PlayerAnimBone from, PlayerAnimBone to) {
        posX(to, posX(from));
        posY(to, posY(from));
        posZ(to, posZ(from));
        rotX(to, rotX(from));
        rotY(to, rotY(from));
        rotZ(to, rotZ(from));
        scaleX(to, scaleX(from));
        scaleY(to, scaleY(from));
        scaleZ(to, scaleZ(from));
        bend(to, bend(from));
    }

    /**
     * Neutral is zero offset, rotation and bend with a scale of 1, not all zeros: a scale of 0
     * would collapse the bone to nothing.
     */
    public static void resetNeutral(PlayerAnimBone b) {
        posX(b, 0f);
        posY(b, 0f);
        posZ(b, 0f);
        rotX(b, 0f);
        rotY(b, 0f);
        rotZ(b, 0f);
        scaleX(b, 1f);
        scaleY(b, 1f);
        scaleZ(b, 1f);
        bend(b, 0f);
    }

    /**
     * Hands the bone to the animation's get3DTransform and returns that same instance, so no new
     * bone is created.
     */
    public static PlayerAnimBone transform(IAnimation anim, @NotNull PlayerAnimBone bone) {
        anim.get3DTransform(bone);
        return bone;
    }
}

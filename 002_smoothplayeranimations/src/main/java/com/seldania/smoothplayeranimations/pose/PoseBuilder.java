package com.seldania.smoothplayeranimations.pose;

import com.seldania.smoothplayeranimations.anim.Bones;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

/**
 * All contributors share one builder; PoseComposer points it at each bone in turn before they
 * write to it.
 */
public final class PoseBuilder {

    private PlayerAnimBone bone;

    /**
     * Package-private, so only code in this package can choose the bone being composed.
     */
    void begin(PlayerAnimBone seed) {
        this.bone = seed;
    }

    /** Returns the current bone being composed. */
    public PlayerAnimBone current() {
        return bone;
    }

    /** Returns the name of the current bone, or null if there is none. */
    public String boneName() {
        return bone == null ? null : bone.getName();
    }

    /**
     * Returns the same bone as current().
     */
    public PlayerAnimBone get() {
        return bone;
    }

    /**
     * Absolute set: writes an entire {@link BoneOffset} onto {@link #current()}.
     */
    public void set(BoneOffset pose) {
        // Every field is overwritten, scale included, so passing an additive() offset here sets
        // the bone's scale to zero.
        if (bone == null || pose == null) return;
        Bones.posX(bone, pose.posX);
        Bones.posY(bone, pose.posY);
        Bones.posZ(bone, pose.posZ);
        Bones.rotX(bone, pose.rotX);
        Bones.rotY(bone, pose.rotY);
        Bones.rotZ(bone, pose.rotZ);
        Bones.scaleX(bone, pose.scaleX);
        Bones.scaleY(bone, pose.scaleY);
        Bones.scaleZ(bone, pose.scaleZ);
        Bones.bend(bone, pose.bend);
    }

    /**
     * Additive composition: reads the bone's current fields, adds the offset's
     * deltas, and writes back, so each contributor applies on top of the ones
     * before it.
     *
     * <p>Scale is summed as well, so a zero scale offset leaves the bone's
     * scale unchanged.
     */
    public void add(BoneOffset off) {
        // A null bone or a null offset makes this do nothing.
        if (bone == null || off == null) return;
        Bones.posX(bone, Bones.posX(bone) + off.posX);
        Bones.posY(bone, Bones.posY(bone) + off.posY);
        Bones.posZ(bone, Bones.posZ(bone) + off.posZ);
        Bones.rotX(bone, Bones.rotX(bone) + off.rotX);
        Bones.rotY(bone, Bones.rotY(bone) + off.rotY);
        Bones.rotZ(bone, Bones.rotZ(bone) + off.rotZ);
        Bones.scaleX(bone, Bones.scaleX(bone) + off.scaleX);
        Bones.scaleY(bone, Bones.scaleY(bone) + off.scaleY);
        Bones.scaleZ(bone, Bones.scaleZ(bone) + off.scaleZ);
        Bones.bend(bone, Bones.bend(bone) + off.bend);
    }
}

// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.bones.PlayerAnimBone (not the real one).
package com.zigythebird.playeranimcore.bones;

import org.joml.Vector3f;

/**
 * One named bone's pose: position (pixels), rotation (radians), scale (1 = unscaled) and bend.
 * Layers read and write the public fields.
 */
public class PlayerAnimBone {
    private final String name;
    public final Vector3f position = new Vector3f();
    public final Vector3f rotation = new Vector3f();
    public final Vector3f scale = new Vector3f(1f, 1f, 1f);
    public float bend;

    public PlayerAnimBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Copies every channel of {@code other} into this bone. */
    public PlayerAnimBone copyOtherBone(PlayerAnimBone other) {
        position.set(other.position);
        rotation.set(other.rotation);
        scale.set(other.scale);
        bend = other.bend;
        return this;
    }

    @Override
    public String toString() {
        return name + " pos" + position + " rot" + rotation + " scale" + scale + " bend " + bend;
    }
}

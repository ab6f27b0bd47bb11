/*
 * Mutable per-bone offset of position, rotation, scale and bend, created through additive() with
 * every field zero and filled by chained setters that return the same object, then summed onto a
 * bone by PoseBuilder.add.
 */
package com.seldania.smoothplayeranimations.pose;

public final class BoneOffset {

    public float posX, posY, posZ;
    public float rotX, rotY, rotZ;
    public float scaleX, scaleY, scaleZ;
    public float bend;

    private BoneOffset(float sx, float sy, float sz) {
        this.scaleX = sx;
        this.scaleY = sy;
        this.scaleZ = sz;
    }

    /** All-zero offset (including scale), meant for additive composition. */
    public static BoneOffset additive() {
        return new BoneOffset(0f, 0f, 0f);
    }

    // ---- fluent setters ----

    public BoneOffset rot(float x, float y, float z) {
        this.rotX = x;
        this.rotY = y;
        this.rotZ = z;
        return this;
    }

    public BoneOffset pos(float x, float y, float z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        return this;
    }
}

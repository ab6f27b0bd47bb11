// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack (not the real class): a stack of position
// and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = last();
        poses.push(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal())));
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("popPose without pushPose");
        poses.pop();
    }

    public Pose last() { return poses.peek(); }

    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }

    /** Rotates about Z, then Y, then X (radians). */
    public void rotateZYX(float z, float y, float x) {
        last().pose().rotateZYX(z, y, x);
        last().normal().rotateZYX(z, y, x);
    }

    public record Pose(Matrix4f pose, Matrix3f normal) {}
}

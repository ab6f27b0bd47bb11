// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart (not the real class): one posable
// part of a model, offset in 1/16 block units and rotated in radians.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;

    /** Moves the pose to this part's pivot and turns it by the part's rotation (Z, then Y, then X). */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0f, y / 16.0f, z / 16.0f);
        if (xRot != 0 || yRot != 0 || zRot != 0) poseStack.rotateZYX(zRot, yRot, xRot);
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer (not the real class):
// an extra pass drawn after an entity's model.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class RenderLayer<S extends EntityRenderState, M> {
    private final RenderLayerParent<S, M> parent;

    public RenderLayer(RenderLayerParent<S, M> parent) {
        this.parent = parent;
    }

    public M getParentModel() { return parent.getModel(); }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state,
                                float yRot, float xRot);
}

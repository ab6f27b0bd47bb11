// Stand-in for Minecraft's net.minecraft.client.renderer.entity.RenderLayerParent (not the real
// interface): what render layers hang on.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public interface RenderLayerParent<S extends EntityRenderState, M> {
    M getModel();
}

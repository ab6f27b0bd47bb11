// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer (not the real
// class): a model and the render layers added to it.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M>
        implements RenderLayerParent<S, M> {
    private final M model;
    private final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
        this.model = model;
    }

    @Override public M getModel() { return model; }

    public boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

    /** The layers in the order added. */
    public List<RenderLayer<S, M>> getLayers() { return Collections.unmodifiableList(layers); }
}

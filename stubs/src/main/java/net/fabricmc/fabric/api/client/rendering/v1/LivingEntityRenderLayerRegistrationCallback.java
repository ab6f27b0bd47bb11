// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback (not the real one).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fired by the host for each living-entity renderer it builds; listeners add layers through the
 * host's {@link RegistrationHelper}.
 */
@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = new Event<>(list -> (type, renderer, helper, ctx) -> {
        for (LivingEntityRenderLayerRegistrationCallback l : list) l.registerRenderLayers(type, renderer, helper, ctx);
    });

    void registerRenderLayers(EntityType<? extends LivingEntity> entityType, LivingEntityRenderer<?, ?, ?> entityRenderer,
                              RegistrationHelper registrationHelper, EntityRendererProvider.Context context);

    /** Given by the host: adds the layer to the renderer the event is fired for. */
    @FunctionalInterface
    interface RegistrationHelper {
        @SuppressWarnings("rawtypes")
        void register(RenderLayer layer);
    }
}

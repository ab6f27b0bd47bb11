// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider (not the real
// interface): makes a renderer from the shared context.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider {
    /** What renderers are built with; nothing is read from it. */
    class Context {
    }
}

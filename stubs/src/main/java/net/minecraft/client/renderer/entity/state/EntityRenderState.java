// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState (not the real
// class): what a frame draws an entity from.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public boolean isInvisible;
}

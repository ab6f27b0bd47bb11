// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes (not the real class).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent", texture); }
}

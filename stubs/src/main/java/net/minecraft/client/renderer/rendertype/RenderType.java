// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType (not the real class): a
// named way of drawing, with its texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
    @Override public String toString() { return name + "(" + texture + ")"; }
}

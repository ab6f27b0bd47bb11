// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture (not the real class).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** The overlay coordinates meaning "no hurt or white flash". */
    public static final int NO_OVERLAY = 0;
}

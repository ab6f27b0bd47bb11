/*
 * Submits baked face-overlay vertices as custom geometry: once with the resolved base texture at
 * the caller's light, and again, if the compat lookup gives an emissive texture, at full
 * brightness. Both passes use the entity translucent render type and draw the same vertex array.
 */
package com.seldania.smoothplayeranimations.render;

import com.seldania.smoothplayeranimations.cem.EtfFaceCompat;
import com.seldania.smoothplayeranimations.cem.FaceOverlay;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Render types and submission for the face overlay: the base skin layer and,
 * when present, an emissive layer drawn at full brightness.
 */
public final class FaceOverlayRenderTypes {
    /** Full-bright packed light. */
    public static final int EMISSIVE_LIGHT = 0xF000F0;

    private FaceOverlayRenderTypes() {
    }

    public static RenderType skin(Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    public static RenderType emissive(Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    public static void submit(PoseStack ps, SubmitNodeCollector collector, float[] verts, int light,
                              AbstractClientPlayer player, Identifier vanillaSkin) {
        // Textures are resolved on every submit call, so per-player texture changes apply on the
        // next frame.
        EtfFaceCompat.Skin s = EtfFaceCompat.resolve(player, vanillaSkin);
        collector.submitCustomGeometry(ps, skin(s.base()),
                (pose, vc) -> FaceOverlay.emit(vc, pose, verts, light));

        if (s.emissive() != null) {
            collector.submitCustomGeometry(ps, emissive(s.emissive()),
                    (pose, vc) -> FaceOverlay.emit(vc, pose, verts, EMISSIVE_LIGHT));
        }
    }
}

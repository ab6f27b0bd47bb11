/*
 * Render layer that draws a baked face overlay on the player model's head. submit returns early
 * for non-avatar states, invisible players, non-player models, or a hidden head. It then looks up
 * the player from the state's position and the partial tick, and skips drawing when no player is
 * found or Figura compat hides the vanilla head. Otherwise it bakes the vertices and hands them to
 * FaceOverlayRenderTypes inside the head's transform.
 */
package com.seldania.smoothplayeranimations.render;

import com.seldania.smoothplayeranimations.cem.CemVariableBinding;
import com.seldania.smoothplayeranimations.cem.FaceOverlay;
import com.seldania.smoothplayeranimations.cem.FiguraCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * Renders the baked face overlay attached to the player model's head.
 */
public final class FaceOverlayLayer extends RenderLayer {
    public FaceOverlayLayer(RenderLayerParent parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
                       EntityRenderState renderState, float yRot, float xRot) {
        if (!(renderState instanceof AvatarRenderState state)) {
            return;
        }
        if (state.isInvisible) {
            return;
        }

        if (!(getParentModel() instanceof PlayerModel model) || !model.head.visible) {
            return;
        }

        float partialTick = CemVariableBinding.renderPartialTick();
        AbstractClientPlayer player = FaceOverlay.resolvePlayer(state.x, state.y, state.z, partialTick);
        if (player == null || FiguraCompat.hidesVanillaHead(player)) {
            return;
        }
        // The vanilla skin path is read here and passed on so the ETF compat code can resolve the
        // textures actually drawn.
        Identifier skinTexture = state.skin.body().texturePath();

        float[] vertices = FaceOverlay.bake(player, partialTick);
        // A null bake means there is nothing to draw this frame.
        if (vertices == null) {
            return;
        }

        poseStack.pushPose();
        // Applies the head part's pose so the baked vertices follow head rotation. The surrounding
        // push and pop stop this transform from leaking into later layers.
        model.head.translateAndRotate(poseStack);
        FaceOverlayRenderTypes.submit(poseStack, collector, vertices, packedLight, player, skinTexture);
        poseStack.popPose();
    }
}

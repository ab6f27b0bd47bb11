/*
 * Draws a face overlay as an extra layer on the player model. On each submit it finds the player
 * from the render state's position and bakes overlay vertices for the current partial tick. It
 * then emits them in the head's transformed space, using the skin's body texture with a
 * translucent render type. Invisible avatars, players that cannot be found and a null bake all
 * draw nothing.
 */
package com.seldania.smoothplayeranimations.render;

import com.seldania.smoothplayeranimations.cem.CemVariableBinding;
import com.seldania.smoothplayeranimations.cem.FaceOverlay;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class FaceOverlayLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public FaceOverlayLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                       int lightCoords, AvatarRenderState state, float yRot, float xRot) {
        if (state.isInvisible) return;

        // The render state carries no entity reference; resolve the player from its position.
        AbstractClientPlayer player = FaceOverlay.resolvePlayer(state.x, state.y, state.z);
        if (player == null) return;

        Identifier tex = state.skin.body().texturePath();

        // Bake the overlay vertices in player-local space.
        float pt = CemVariableBinding.renderPartialTick();
        // The partial tick keeps the baked vertices in step with the interpolated frame rather
        // than the last whole tick.
        float[] verts = FaceOverlay.bake(player, pt);
        if (verts == null) return;

        // The push and pop pair keeps the head transform from leaking into later layers.
        poseStack.pushPose();
        // Move into the head's space before emitting the overlay.
        getParentModel().head.translateAndRotate(poseStack);
        RenderType rt = RenderTypes.entityTranslucent(tex);
        // The lambda captures verts and lightCoords and gets its pose and vertex consumer from the
        // collector.
        submitNodeCollector.submitCustomGeometry(poseStack, rt,
                (pose, vc) -> FaceOverlay.emit(vc, pose, verts, lightCoords));
        poseStack.popPose();
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState (not the real
// class): a player's render state.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends LivingEntityRenderState {
    public PlayerSkin skin = new PlayerSkin(new PlayerSkin.Texture(
            Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")));
}

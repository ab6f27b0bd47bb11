// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin (not the real record): the
// player's skin texture.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body) {
    public record Texture(Identifier texturePath) {}
}

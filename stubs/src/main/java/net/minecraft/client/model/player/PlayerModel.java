// Stand-in for Minecraft's net.minecraft.client.model.player.PlayerModel (not the real class): the
// player model's head part (the only part read).
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel {
    public final ModelPart head = new ModelPart();
}

// Stand-in for Minecraft's net.minecraft.world.entity.player.Input (not the real record): the movement
// keys held this tick (only jump is read).
package net.minecraft.world.entity.player;

public record Input(boolean jump) {
    public static final Input EMPTY = new Input(false);
}

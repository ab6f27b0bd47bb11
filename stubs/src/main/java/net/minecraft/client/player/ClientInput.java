// Stand-in for Minecraft's net.minecraft.client.player.ClientInput (not the real class): the local
// player's movement input, set by the host.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    /** x: strafe (left +), y: forward (+) / backward (-). */
    public Vec2 moveVector = Vec2.ZERO;

    public Vec2 getMoveVector() { return moveVector; }
}

// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractBoat (not the real class): a
// boat whose two paddles the host sets (concrete, so the host can make one).
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class AbstractBoat extends Entity {
    private final boolean[] paddles = new boolean[2];

    public AbstractBoat(Level level) {
        super(level);
    }

    /** Paddle 0 is the left one, 1 the right one. */
    public boolean getPaddleState(int side) { return paddles[side]; }

    public void setPaddleState(boolean left, boolean right) {
        paddles[0] = left;
        paddles[1] = right;
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.AbstractMinecart (not the real
// class): a minecart (concrete, so the host can make one).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class AbstractMinecart extends Entity {
    public AbstractMinecart(Level level) {
        super(level);
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.AbstractHorse (not the real class):
// a rideable horse (concrete, so the host can make one).
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class AbstractHorse extends LivingEntity {
    public AbstractHorse(Level level) {
        super(level);
    }
}

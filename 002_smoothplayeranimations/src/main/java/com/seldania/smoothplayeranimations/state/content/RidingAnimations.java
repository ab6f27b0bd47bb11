package com.seldania.smoothplayeranimations.state.content;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

/**
 * Per-vehicle riding content. Each supported mount maps to a moving / idle
 * animation pair.
 */
public final class RidingAnimations {

    /** A moving animation while covering ground, and a quieter one for holding still. */
    public record RideAnims(Identifier moving, Identifier idle) {
    }

    private RidingAnimations() {
    }

    /**
     * The riding pair for {@code vehicle}, or {@code null} when it has no
     * custom riding animation. Any {@link AbstractHorse} uses the horse pair.
     */
    public static RideAnims forVehicle(Entity vehicle) {
        if (vehicle == null) return null;
        // The instanceof check covers every horse subclass. Each call returns a fresh pair.
        if (vehicle instanceof AbstractHorse) {
            return new RideAnims(Anims.HORSE_RIDING, Anims.HORSE_RIDING_IDLE);
        }
        // Any other vehicle, or none, means no custom riding animation.
        return null;
    }
}

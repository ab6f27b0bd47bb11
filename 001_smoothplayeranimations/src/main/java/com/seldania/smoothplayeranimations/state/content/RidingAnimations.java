package com.seldania.smoothplayeranimations.state.content;

import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

/**
 * Clip choice for a ridden entity: {@link #forVehicle} picks the idle/moving/turn clips,
 * {@link #paddles}/{@link RideAnims#select} turn the boat's paddle state into which clip plays.
 */
public final class RidingAnimations {

    /** Bone groups the boat clips are masked to. */
    public static final String BOAT_OVERLAY_MASK = "torso,head,arms";

    private RidingAnimations() {}

    /**
     * @param vanillaSeat {@code true} for the boat clips, {@code false} for the horse clips.
     * @param turnLeft    boat-only turning clip, or {@code null} (horses have no turn clip).
     * @param turnRight   boat-only turning clip, or {@code null}; see {@link #select}.
     */
    public record RideAnims(Identifier idle, Identifier moving, Identifier turnLeft, Identifier turnRight, boolean vanillaSeat) {

        /** Whether {@link #select} can return a turn clip — i.e. the boat set. */
        public boolean paddleSelect() {
            // The horse set passes null for both turn clips, so this is false for horses.
            return turnLeft != null || turnRight != null;
        }

        /**
         * @param forward   whether the vehicle is moving.
         * @param turnDir   {@code -1} → turning left, {@code +1} → turning right, {@code 0}
         *                  not turning. Only meaningful when {@link #paddleSelect()} is true.
         */
        public Identifier select(boolean forward, int turnDir) {
            // A turn clip takes precedence over the moving and idle clips. A null clip for that
            // side falls through to moving or idle.
            if (turnDir < 0 && turnLeft != null) return turnLeft;
            if (turnDir > 0 && turnRight != null) return turnRight;
            return forward ? moving : idle;
        }
    }

    /** Which of the boat's paddles are rowing. */
    public record PaddleStroke(boolean left, boolean right) {
        public boolean any() {
            return left || right;
        }

        /** Only the left paddle rowing turns the boat right ({@code +1}), only the right one turns it left ({@code -1}), otherwise {@code 0}. */
        public int turnDir() {
            // Left paddle alone gives +1 (right turn). Both paddles or neither give 0.
            if (left && !right) return 1;
            if (right && !left) return -1;
            return 0;
        }
    }

    /** Both paddle-stroke flags of a boat {@code vehicle}, or "no strokes" for anything else — safe to call on any vehicle. */
    public static PaddleStroke paddles(Entity vehicle) {
        if (vehicle == null) return new PaddleStroke(false, false);
        if (vehicle instanceof AbstractBoat boat) {
            // Paddle state 0 is treated as left and 1 as right, matching turnDir().
            return new PaddleStroke(boat.getPaddleState(0), boat.getPaddleState(1));
        }
        return new PaddleStroke(false, false);
    }

    /**
     * The clips for {@code passenger} riding {@code vehicle}, or {@code null} when none apply
     * (disabled in the config, not the boat's first passenger, or a vehicle without clips).
     */
    public static RideAnims forVehicle(Entity vehicle, Entity passenger) {
        if (vehicle == null) return null;
        SmoothAnimConfig.Animations cfg = SmoothAnimConfig.get().animations;
        if (vehicle instanceof AbstractHorse) {
            // vanillaSeat is false for the horse set, which has no turn clips.
            return cfg.horseRiding ? new RideAnims(Anims.HORSE_RIDING_IDLE, Anims.HORSE_RIDING, null, null, false) : null;
        }
        if (vehicle instanceof AbstractBoat) {
            // Only the first passenger (index 0) gets the boat clips; other seats keep the
            // vanilla pose.
            if (!cfg.boatRiding || passenger == null || vehicle.getPassengers().indexOf(passenger) != 0) return null;
            return new RideAnims(Anims.BOAT_IDLE, Anims.BOAT_BACKWARD, Anims.BOAT_TURN_LEFT, Anims.BOAT_TURN_RIGHT, true);
        }
        return null;
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.Entity (not the real class): position, motion and
// plain flags that the host sets; tick() moves it by its velocity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * Each UUID here is built from a shared counter, giving sequential ids with zero high bits,
     * unlike Minecraft, which gives each entity a random UUID.
     */
    protected UUID uuid = new UUID(0L, NEXT_ID.incrementAndGet());
    private final Level level;
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public double fallDistance;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    // Plain state the host sets.
    public boolean onGround;
    public boolean inWater;
    public boolean underWater;
    public boolean inLava;
    public boolean shiftKeyDown;
    public boolean crouching;
    public boolean sprinting;
    public boolean swimming;
    /** In the swimming pose out of water (crawling under a low ceiling). */
    public boolean crawling;

    public Entity(Level level) {
        this.level = level;
    }

    /** One client tick: remembers the old position and rotation, then moves by the velocity. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        x += deltaMovement.x;
        y += deltaMovement.y;
        z += deltaMovement.z;
        tickCount++;
    }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    /** Places the entity; the old position follows, so nothing counts as moved. */
    public void setPos(double x, double y, double z) {
        // Minecraft's setPos leaves xo, yo and zo as they were; this stub also overwrites them, so
        // a later tick sees no movement from the placement.
        this.x = xo = x;
        this.y = yo = y;
        this.z = zo = z;
    }

    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getViewYRot(float partialTick) { return yRotO + (yRot - yRotO) * partialTick; }

    public float getViewXRot(float partialTick) { return xRotO + (xRot - xRotO) * partialTick; }

    public boolean onGround() { return onGround; }

    public boolean isInWater() { return inWater; }

    public boolean isUnderWater() { return underWater; }

    public boolean isInLava() { return inLava; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public boolean isCrouching() { return crouching; }

    public boolean isSprinting() { return sprinting; }

    public boolean isSwimming() { return swimming; }

    public boolean isVisuallySwimming() { return swimming || crawling; }

    public boolean isVisuallyCrawling() { return crawling; }

    public boolean isPassenger() { return vehicle != null; }

    public Entity getVehicle() { return vehicle; }

    public List<Entity> getPassengers() { return Collections.unmodifiableList(passengers); }

    /** Gets on (or with null, off) a vehicle. */
    public void ride(Entity newVehicle) {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = newVehicle;
        if (newVehicle != null) newVehicle.passengers.add(this);
    }
}

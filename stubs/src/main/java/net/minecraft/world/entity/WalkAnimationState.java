// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState (not the real class): the limb
// swing phase and speed, fed the distance moved each tick.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** One tick: the speed eases towards the distance moved (x4, at most 1), the phase advances by it. */
    public void update(float distanceMoved) {
        speedOld = speed;
        float target = Math.min(distanceMoved * 4.0f, 1.0f);
        speed += (target - speed) * 0.4f;
        position += speed;
    }

    public float position() { return position; }

    public float position(float partialTick) { return position - speed * (1.0f - partialTick); }

    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }
}

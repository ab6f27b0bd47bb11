/*
 * Damped spring stepped once per game tick: acceleration is -omega² times value minus 2 times zeta
 * times omega times velocity, velocity takes it, then value takes the new velocity; impulses
 * change velocity only.
 */
package com.seldania.smoothplayeranimations.pose;

public final class Spring {

    private final float omega;
    private final float zeta;
    private float value;
    private float velocity;

    public Spring(float omega, float zeta) {
        this.omega = omega;
        this.zeta = zeta;
    }

    public void addImpulse(float impulse) {
        this.velocity += impulse;
    }

    /** One simulation step per game tick. */
    public void tick() {
        float k = omega * omega;
        float c = 2f * zeta * omega;
        float accel = -k * value - c * velocity;
        velocity += accel;
        value += velocity;
    }

    public float value() {
        return value;
    }

    public void reset() {
        value = 0f;
        velocity = 0f;
    }
}

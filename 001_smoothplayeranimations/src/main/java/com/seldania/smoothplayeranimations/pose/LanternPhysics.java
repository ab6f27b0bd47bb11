/*
 * Simulates a held lantern's swing as two damped pendulums, one for pitch and one for roll,
 * advanced once per game tick by the holder's motion. tick turns successive positions into
 * per-tick velocity and acceleration, rotates them into the body's forward and lateral axes, and
 * feeds clamped drives to the pendulums. pitch and roll then blend the previous and current angles
 * by partial tick. Ticks must arrive consecutively: a skipped or repeated tick, a non-finite
 * input, or a jump of more than 4 blocks restarts from rest. fixedAnchorCorrection is a stateless
 * helper that computes the offset that keeps the chain anchor still while the lantern swings.
 */
package com.seldania.smoothplayeranimations.pose;

public final class LanternPhysics {
  private static final float RESTORING_FORCE = 0.035f;
  private static final float DAMPING = 0.08f;
  private static final float ACCEL_GAIN = 0.35f;
  private static final float SPEED_GAIN = 0.008f;
  private static final float VERTICAL_GAIN = 0.1f;
  private static final float TURN_GAIN = 0.006f;
  private static final float MAX_DRIVE = 0.09f;
  private static final float MAX_ANGULAR_SPEED = 0.12f;
  private static final float MAX_ANGLE = (float) Math.toRadians(50.0);
  /**
   * This is a squared distance, so any single-tick move longer than 4 blocks counts as a teleport
   * and restarts the simulation.
   */
  private static final double MAX_STEP_SQ = 16.0;

  // Chain anchor offset in the lantern's local space and its position at rest.
  private static final float CHAIN_X = 0.0f;
  private static final float CHAIN_Y = 0.1829407f;
  private static final float CHAIN_Z = 0.0996111f;
  private static final float REST_PITCH = (float) Math.toRadians(70.0);
  private static final float REST_CHAIN_Y = 0.15617323f;
  private static final float REST_CHAIN_Z = -0.13783903f;

  private final Pendulum pitchPendulum = new Pendulum();
  private final Pendulum rollPendulum = new Pendulum();

  private boolean initialized;
  private int lastTick;
  private double prevX;
  private double prevY;
  private double prevZ;
  private double prevVx;
  private double prevVy;
  private double prevVz;
  private float prevYaw;

  private float pitchPrev;
  private float pitchCurr;
  private float rollPrev;
  private float rollCurr;

  public void tick(double x, double y, double z, float bodyYawDegrees, int gameTick) {
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(bodyYawDegrees)) {
      reset();
      return;
    }
    // The state is re-seeded unless this is exactly the next tick. For example, with lastTick 100,
    // both 102 and a repeated 100 re-seed, so calling twice in one tick wipes the swing.
    if (!initialized || gameTick != lastTick + 1) {
      initialize(x, y, z, bodyYawDegrees, gameTick);
      return;
    }

    double vx = x - prevX;
    double vy = y - prevY;
    double vz = z - prevZ;
    if (vx * vx + vy * vy + vz * vz > MAX_STEP_SQ) {
      initialize(x, y, z, bodyYawDegrees, gameTick);
      return;
    }

    // Acceleration is the difference between successive velocities. Because initialize zeroes the
    // previous velocity, the first step after a restart sees acceleration equal to that tick's
    // velocity.
    double ax = vx - prevVx;
    double ay = vy - prevVy;
    double az = vz - prevVz;
    double yawRadians = Math.toRadians(bodyYawDegrees);
    double sin = Math.sin(yawRadians);
    double cos = Math.cos(yawRadians);
    // These project the world-space velocity onto body axes. At yaw 0, sin is 0 and cos is 1, so
    // forwardSpeed is vz and lateralSpeed is vx. At yaw 90, forwardSpeed is -vx and lateralSpeed
    // is vz.
    double forwardSpeed = vx * -sin + vz * cos;
    double lateralSpeed = vx * cos + vz * sin;
    double forwardAccel = ax * -sin + az * cos;
    double lateralAccel = ax * cos + az * sin;
    // The yaw change is wrapped so that crossing the ±180 seam stays small. For example, going
    // from 179 to -179 gives -358, which wraps to 2.
    float yawRate = wrapDegrees(bodyYawDegrees - prevYaw);

    // Forward push and speed tilt the pitch, and rising (positive ay) tilts it the other way. For
    // example, forwardAccel 0.1 gives 0.035 and forwardSpeed 0.2 adds 0.0016, for a total of
    // 0.0366, which is under MAX_DRIVE.
    float pitchDrive = (float) (
        forwardAccel * ACCEL_GAIN + forwardSpeed * SPEED_GAIN - ay * VERTICAL_GAIN);
    float rollDrive = (float) ( -lateralAccel * ACCEL_GAIN - lateralSpeed * SPEED_GAIN)
        - yawRate * TURN_GAIN;

    // The old angles are saved before stepping so that pitch() and roll() interpolate from last
    // tick's result to this tick's.
    pitchPrev = pitchCurr;
    rollPrev = rollCurr;
    pitchPendulum.tick(clamp(pitchDrive, -MAX_DRIVE, MAX_DRIVE));
    rollPendulum.tick(clamp(rollDrive, -MAX_DRIVE, MAX_DRIVE));
    pitchCurr = pitchPendulum.angle;
    rollCurr = rollPendulum.angle;

    prevX = x;
    prevY = y;
    prevZ = z;
    prevVx = vx;
    prevVy = vy;
    prevVz = vz;
    prevYaw = bodyYawDegrees;
    lastTick = gameTick;
  }

  public float pitch(float partialTick) {
    return lerp(pitchPrev, pitchCurr, clamp(partialTick, 0.0f, 1.0f));
  }

  public float roll(float partialTick) {
    return lerp(rollPrev, rollCurr, clamp(partialTick, 0.0f, 1.0f));
  }

  /**
   * out receives the rest anchor position minus the anchor rotated by rest pitch plus swing pitch,
   * then by roll. It needs at least 3 slots, filled as x, y, z. Zero pitch together with zero roll
   * short-circuits to all zeros.
   */
  static void fixedAnchorCorrection(float pitch, float mirroredRoll, float[] out) {
    if (pitch == 0.0f && mirroredRoll == 0.0f) {
      out[0] = 0.0f;
      out[1] = 0.0f;
      out[2] = 0.0f;
      return;
    }

    float restX = CHAIN_X;
    float restY = REST_CHAIN_Y;
    float restZ = REST_CHAIN_Z;

    // Rotate the chain anchor by the rest pitch plus the swing pitch.
    float pitchAngle = -(REST_PITCH + pitch);
    float cp = (float) Math.cos(pitchAngle);
    float sp = (float) Math.sin(pitchAngle);
    float x1 = CHAIN_X;
    float y1 = cp * CHAIN_Y - sp * CHAIN_Z;
    float z1 = sp * CHAIN_Y + cp * CHAIN_Z;

    // Then by the roll.
    float cr = (float) Math.cos(-mirroredRoll);
    float sr = (float) Math.sin(-mirroredRoll);
    // Roll rotates only in the X–Z plane, so y1 passes through unchanged.
    float x2 = cr * x1 + sr * z1;
    float z2 = -sr * x1 + cr * z1;
    out[0] = restX - x2;
    out[1] = restY - y1;
    out[2] = restZ - z2;
  }

  /**
   * Clearing initialized makes the next tick call initialize instead of stepping.
   */
  public void reset() {
    pitchPendulum.reset();
    rollPendulum.reset();
    initialized = false;
    lastTick = 0;
    prevX = 0.0;
    prevY = 0.0;
    prevZ = 0.0;
    prevVx = 0.0;
    prevVy = 0.0;
    prevVz = 0.0;
    prevYaw = 0.0f;
    pitchCurr = 0.0f;
    pitchPrev = 0.0f;
    rollCurr = 0.0f;
    rollPrev = 0.0f;
  }

  /**
   * Seeds the position and yaw with zero velocity, so the next step's acceleration is not measured
   * against stale motion. It zeroes all angles and returns without stepping.
   */
  private void initialize(double x, double y, double z, float yaw, int gameTick) {
    pitchPendulum.reset();
    rollPendulum.reset();
    initialized = true;
    lastTick = gameTick;
    prevX = x;
    prevY = y;
    prevZ = z;
    prevVx = 0.0;
    prevVy = 0.0;
    prevVz = 0.0;
    prevYaw = yaw;
    pitchCurr = 0.0f;
    pitchPrev = 0.0f;
    rollCurr = 0.0f;
    rollPrev = 0.0f;
  }

  /**
   * Java's % keeps the sign of its operand, so both sides are folded into [-180, 180). For
   * example, 540 becomes 180 and then -180, and -190 becomes 170.
   */
  private static float wrapDegrees(float value) {
    value %= 360.0f;
    if (value >= 180.0f) {
      value -= 360.0f;
    }
    if (value < -180.0f) {
      value += 360.0f;
    }
    return value;
  }

  private static float lerp(float a, float b, float t) {
    return a + (b - a) * t;
  }

  private static float clamp(float value, float min, float max) {
    return value < min ? min : Math.min(value, max);
  }

  /**
   * Uses semi-implicit Euler integration: velocity is updated first, then angle advances by the
   * new velocity, and both are in radians per tick.
   */
  private static final class Pendulum {
    private float angle;
    private float velocity;

    private void tick(float drive) {
      // The restoring term follows sin(angle), as a real pendulum's would. Damping removes 8% of
      // the velocity each tick before the speed clamp applies.
      velocity += drive - RESTORING_FORCE * (float) Math.sin(angle) - DAMPING * velocity;
      velocity = clamp(velocity, -MAX_ANGULAR_SPEED, MAX_ANGULAR_SPEED);
      angle += velocity;
      // At the ±50° limit, the angle is pinned and only outward velocity is zeroed, so the lantern
      // can swing back at once instead of pressing into the stop.
      if (angle > MAX_ANGLE) {
        angle = MAX_ANGLE;
        if (velocity > 0.0f) {
          velocity = 0.0f;
        }
      } else if (angle < -MAX_ANGLE) {
        angle = -MAX_ANGLE;
        if (velocity < 0.0f) {
          velocity = 0.0f;
        }
      }
    }

    private void reset() {
      angle = 0.0f;
      velocity = 0.0f;
    }
  }
}

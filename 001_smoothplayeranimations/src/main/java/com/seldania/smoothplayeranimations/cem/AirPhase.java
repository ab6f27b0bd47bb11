/*
 * Decides a player's airborne phase: whether they are rising, and which leg plants for takeoff,
 * switching legs on quick consecutive hops and otherwise following the walk cycle.
 */
package com.seldania.smoothplayeranimations.cem;

/**
 * 空中相位判定：上升沿与起跳腿序。
 */
public final class AirPhase {

    /** 判定上升的纵向速度死区：velocityY 不大于此值不算上升。 */
    private static final float RISING_EPSILON = 0.0001f;
    /** 上一跳落地到本跳起跳的地面时间低于此值即视为连跳，换另一条腿起跳。 */
    public static final float CONSEC_HOP_GND = 0.18f;

    private AirPhase() {}

    public static boolean isRising(boolean onGround, float velocityY) {
        return !onGround && velocityY > RISING_EPSILON;
    }

    /**
     * 由步态相位决定起跳腿：{@code true}=右脚、{@code false}=左脚。
     */
    public static boolean gaitPlantRight(float limbSwing) {
        // cos(x + π/2) equals -sin(x), so right plants while sin(0.58·limbSwing) > 0; e.g.
        // limbSwing 1 gives sin(0.58) > 0, right.
        return Math.cos(limbSwing * 0.58f + (float) (Math.PI * 0.5)) < 0.0;
    }

    /**
     * 起跳腿序：连跳（有上一跳且地面时间低于 {@link #CONSEC_HOP_GND}）时与上一跳换腿，
     * 否则跟随 {@link #gaitPlantRight} 的步态相位。
     */
    public static boolean takeoffPlantRight(boolean prevRight, boolean hadJump, float gndTime, float limbSwing) {
        if (hadJump && gndTime < CONSEC_HOP_GND) {
            return !prevRight;
        }
        return gaitPlantRight(limbSwing);
    }

}

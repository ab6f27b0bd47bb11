package com.seldania.smoothplayeranimations.state;

/** 滞空峰值高度：记录起跳后 Y 相对起跳点的最大上升量，落地清零。 */
public final class AirborneHeight {

    private double liftoffY;      // 起跳时的 Y
    private double peakRise;      // 峰值 − liftoffY
    private boolean airborne;

    /** 起跳：记录起点 Y 并开始跟踪。 */
    public void liftoff(double y) { liftoffY = y; peakRise = 0; airborne = true; }

    /**
     * Resetting peakRise here means a later read before the next liftoff returns 0.
     */
    public void land() { airborne = false; peakRise = 0; }

    /** 滞空每 tick 调用：rise=max(rise, Y − liftoffY) */
    public void update(double y) {
        // Calls before liftoff or after landing are ignored.
        if (!airborne) return;
        double rise = y - liftoffY;
        // Only grows, so dropping below the liftoff point keeps peakRise at 0 or above.
        if (rise > peakRise) peakRise = rise;
    }

    /** 当前滞空段的最大上升量。 */
    public double peakRise() { return peakRise; }
}

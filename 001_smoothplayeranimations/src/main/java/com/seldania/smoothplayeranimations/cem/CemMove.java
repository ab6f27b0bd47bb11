package com.seldania.smoothplayeranimations.cem;

/**
 * 走向方向 helper：把世界速度 {@code (vx,vz)} 投影到朝 {@code yaw} 的身体前向 / 右向，
 * 得到归一化的 {@code (fwd, side)}。
 */
public final class CemMove {

    private CemMove() {}

    /**
     * 据走向求 body-forward / body-right 分量，返 {@code {fwd, side}}。{@code speed=0} → 全 0。
     * 写入 {@code out}（复用避免每 tick 临时数组）。
     */
    public static float[] project(double vx, double vz, float yawDeg, float[] out) {
        double speed = Math.sqrt(vx * vx + vz * vz);
        // Only exact zero is special-cased; any nonzero speed, however small, is normalized to a
        // unit vector. out must have room for two values.
        if (speed == 0.0) {
            out[0] = 0f;
            out[1] = 0f;
            return out;
        }
        // Example: yaw 0 gives cos=0 and sin=1, so fwd = vz/speed and side = -vx/speed; moving
        // along +Z at yaw 0 yields fwd=1, side=0.
        double lookDir = Math.toRadians(90.0 - yawDeg);
        double cos = Math.cos(lookDir);
        double sin = Math.sin(lookDir);
        out[0] = (float) -((vx * cos - vz * sin) / speed);
        out[1] = (float) -((vx * sin + vz * cos) / speed);
        return out;
    }
}

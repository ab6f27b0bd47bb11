/*
 * Wraps another animation and, after its transform, adds the view pitch and the view-versus-body
 * yaw to the arm bones so a raised weapon tracks where the player looks. setupAnim captures both
 * angles from the player for the partial tick, and get3DTransform adds them to right_arm and
 * left_arm using fixed per-arm axes, signs and scales. Other bones keep the delegate's output
 * unchanged. setupAnim must run before get3DTransform in a frame, or the angles from the previous
 * setup are used.
 */
package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * 瞄准跟随包装器：把视线仰角与视线相对身体的偏航（弧度，限幅）叠到 {@code right_arm}/{@code left_arm}
 * 的旋转上，让举着的远程武器随视线跟随。
 *
 * <p>mirrored=true 时左右臂互换各自的轴与符号，并按 {@link #mirrorSign} 修正方向。</p>
 */
public final class AimFollowAnimation implements IAnimation {
    private static final int R_PITCH_AXIS = 0, R_YAW_AXIS = 1; private static final float R_PITCH_SIGN = 1.0f, R_YAW_SIGN = 1.0f; // 右手：仰角→X，偏航→Y
    /**
     * The left arm's yaw factor is 0.35, so a 0.5 rad yaw turns it by 0.175 rad on X.
     */
    private static final int L_PITCH_AXIS = 1, L_YAW_AXIS = 0; private static final float L_PITCH_SIGN = -1.0f, L_YAW_SIGN = 0.35f; // 左手：仰角→Y（取反），偏航→X（缩小）

    /** 跟随强度缩放（1.0=直通）。 */
    private static final float PITCH_SCALE = 1.0f;
    private static final float YAW_SCALE = 1.0f;
    /** 跟随角上限（弧度）。 */
    private static final float PITCH_MAX = 1.13f;
    /**
     * About 65 degrees for pitch and about 50 for yaw; larger angles are clamped to these.
     */
    private static final float YAW_MAX = 0.87f;

    private final IAnimation delegate;
    private final AbstractClientPlayer player;
    private final boolean mirrored;

    // 每次 setupAnim 捕获的目标跟随角（弧度）。
    private float pitchRad;
    private float yawRad;

    /** @param mirrored true=左右臂互换轴与符号；false=直通。 */
    public AimFollowAnimation(IAnimation delegate, AbstractClientPlayer player, boolean mirrored) {

        this.delegate = delegate;
        this.player = player;
        this.mirrored = mirrored;

    }

    

    /** 某轴的镜像符号：非 X 轴与偏航输入恰有一个成立时取反。 */
    private static float mirrorSign(int axis, boolean isYaw) {

        boolean isY = axis != 0;
        // Traced: axis 0 with pitch gives 1, axis 1 with pitch gives −1, axis 0 with yaw gives −1,
        // axis 1 with yaw gives 1.
        return (isY ^ isYaw) ? -1f : 1f;

    }

    @Override
    public boolean isActive() {

        return delegate.isActive();

    }

    @Override
    public void tick(AnimationData data) { delegate.tick(data); }

    @Override
    public void setupAnim(AnimationData state) {

        delegate.setupAnim(state);
        float pt = state.getPartialTick();
        // 仰角：视线俯仰角（弧度）。
        float pitch = (float) Math.toRadians(player.getViewXRot(pt)) * PITCH_SCALE;
        pitchRad = Mth.clamp(pitch, -PITCH_MAX, PITCH_MAX);
        // 偏航：视线偏航 − 插值后的身体偏航。
        float bodyYaw = Mth.rotLerp(pt, player.yBodyRotO, player.yBodyRot);
        // wrapDegrees folds the difference into the ±180 range, so a view yaw of 350 against a
        // body yaw of 10 gives −20 degrees, about −0.35 rad.
        float netYaw = Mth.wrapDegrees(player.getViewYRot(pt) - bodyYaw);
        yawRad = Mth.clamp((float) Math.toRadians(netYaw) * YAW_SCALE, -YAW_MAX, YAW_MAX);

    }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        PlayerAnimBone out = Bones.transform(delegate, bone);
        String name = out.getName();
        if ("right_arm".equals(name)) {
            if (!mirrored) { addAxis(out, R_PITCH_AXIS, pitchRad * R_PITCH_SIGN); addAxis(out, R_YAW_AXIS, yawRad * R_YAW_SIGN); }
            else { addAxis(out, L_PITCH_AXIS, pitchRad * L_PITCH_SIGN * mirrorSign(L_PITCH_AXIS, false)); addAxis(out, L_YAW_AXIS, yawRad * L_YAW_SIGN * mirrorSign(L_YAW_AXIS, true)); } // 镜像：右臂用左手的轴与符号
        } else if ("left_arm".equals(name)) {
            if (!mirrored) { addAxis(out, L_PITCH_AXIS, pitchRad * L_PITCH_SIGN); addAxis(out, L_YAW_AXIS, yawRad * L_YAW_SIGN); }
            else { addAxis(out, R_PITCH_AXIS, pitchRad * R_PITCH_SIGN * mirrorSign(R_PITCH_AXIS, false)); addAxis(out, R_YAW_AXIS, yawRad * R_YAW_SIGN * mirrorSign(R_YAW_AXIS, true)); } // 镜像：左臂用右手的轴与符号
        }
    }

    private static void addAxis(PlayerAnimBone bone, int axis, float rad) {

        switch (axis) {
            case 0 -> Bones.rotX(bone, Bones.rotX(bone) + rad);
            case 1 -> Bones.rotY(bone, Bones.rotY(bone) + rad);
            case 2 -> Bones.rotZ(bone, Bones.rotZ(bone) + rad);
            default -> { }
        }
    }

    @Override public @NotNull FirstPersonMode getFirstPersonMode() { return delegate.getFirstPersonMode(); }
    @Override public @NotNull FirstPersonConfiguration getFirstPersonConfiguration() { return delegate.getFirstPersonConfiguration(); }

}

package com.seldania.smoothplayeranimations.anim;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * Wraps an animation so that its position channels act as additive offsets.
 * <p>
 * For POSITION transforms, each enabled axis adds the delegate's value minus that channel's default value to
 * the incoming value; disabled axes pass the incoming value through unchanged. Parts without data in the animation return the
 * incoming value. All other transforms and calls are forwarded to the delegate.
 */
public final class KosmxAdditivePosition implements IAnimation {
    private final IAnimation delegate;
    private final KeyframeAnimation data;

    public KosmxAdditivePosition(IAnimation delegate, KeyframeAnimation data) {
        this.delegate = delegate;
        this.data = data;
    }

    @Override public boolean isActive() { return delegate.isActive(); }
    @Override public void tick() { delegate.tick(); }
    @Override public void setupAnim(float tickDelta) { delegate.setupAnim(tickDelta); }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        if (type != TransformType.POSITION) {
            return delegate.get3DTransform(modelName, type, tickDelta, value0);
        }
        // Parts with no data in this clip return the incoming value and never reach the delegate.
        KeyframeAnimation.StateCollection sc = data.getBodyParts().get(modelName);
        if (sc == null) return value0;
        Vec3f raw = delegate.get3DTransform(modelName, type, tickDelta, value0);
        // Subtracting the default turns the delegate's absolute position into an offset on the
        // incoming value. For example, with a default of 12 and a delegate value of 13.5, this
        // adds 1.5. The rest pose adds 0.
        float x = sc.x.isEnabled() ? value0.getX() + raw.getX() - sc.x.defaultValue : value0.getX();
        float y = sc.y.isEnabled() ? value0.getY() + raw.getY() - sc.y.defaultValue : value0.getY();
        float z = sc.z.isEnabled() ? value0.getZ() + raw.getZ() - sc.z.defaultValue : value0.getZ();
        return new Vec3f(x, y, z);
    }

    @Override public FirstPersonMode getFirstPersonMode(float tickDelta) { return delegate.getFirstPersonMode(tickDelta); }

    @Override public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return delegate.getFirstPersonConfiguration(tickDelta);
    }
}

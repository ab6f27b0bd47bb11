// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.layered.ModifierLayer (not the real one).
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import org.jetbrains.annotations.NotNull;

/**
 * A layer holding one animation that can be swapped with a cross-fade: during the fade each bone is
 * posed by the old and by the new animation (an inactive or missing one leaves the incoming pose) and
 * the two are blended by the fade's eased weight; after {@code length} ticks the old one is dropped.
 *
 * <p>Host-facing: {@link #lastChangeLabel()}, {@link #lastChangeFade()}, {@link #changeCount()} record
 * the latest swap (label: the clip id last triggered by a controller, else the animation's simple class
 * name, or "none").
 */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    /** Clip id of the controller triggered last, consumed by the next swap on any layer. */
    private static String pendingClip;

    private T animation;
    /** What is faded out of; null with a fade running means fading in from the layers below. */
    private IAnimation fadeFrom;
    private AbstractFadeModifier fade;
    private int fadeTick;
    private float partialTick;

    private String lastChangeLabel = "none";
    private int lastChangeFade;
    private long changeCount;

    public ModifierLayer() {}

    public ModifierLayer(T animation) {
        this.animation = animation;
    }

    /** Called by the controller stand-in when it starts a clip. */
    public static void noteTriggered(String clipId) {
        pendingClip = clipId;
    }

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        this.fadeFrom = null;
        this.fade = null;
        noteChange(animation, 0);
    }

    public void replaceAnimationWithFade(@NotNull AbstractFadeModifier fadeModifier, T next) {
        if (fadeModifier.getLength() <= 0) {
            setAnimation(next);
            return;
        }
        // The running blend (if any) becomes the pose faded out of.
        IAnimation from = animation;
        if (fade != null) {
            ModifierLayer<IAnimation> snapshot = new ModifierLayer<>(animation);
            snapshot.fadeFrom = fadeFrom;
            snapshot.fade = fade;
            snapshot.fadeTick = fadeTick;
            snapshot.partialTick = partialTick;
            from = snapshot;
        }
        this.fadeFrom = from;
        this.animation = next;
        this.fade = fadeModifier;
        this.fadeTick = 0;
        noteChange(next, fadeModifier.getLength());
    }

    private void noteChange(T next, int fadeTicks) {
        String clip = pendingClip;
        pendingClip = null;
        lastChangeLabel = next == null ? "none" : clip != null ? clip : next.getClass().getSimpleName();
        lastChangeFade = fadeTicks;
        changeCount++;
    }

    public String lastChangeLabel() {
        return lastChangeLabel;
    }

    public int lastChangeFade() {
        return lastChangeFade;
    }

    public long changeCount() {
        return changeCount;
    }

    private static boolean active(IAnimation a) {
        return a != null && a.isActive();
    }

    @Override
    public boolean isActive() {
        return active(animation) || (fade != null && active(fadeFrom));
    }

    @Override
    public void tick(AnimationData data) {
        if (animation != null) animation.tick(data);
        if (fade != null) {
            if (fadeFrom != null) fadeFrom.tick(data);
            if (++fadeTick >= fade.getLength()) {
                fade = null;
                fadeFrom = null;
            }
        }
    }

    @Override
    public void setupAnim(AnimationData data) {
        partialTick = data.getPartialTick();
        if (active(animation)) animation.setupAnim(data);
        if (fade != null && active(fadeFrom)) fadeFrom.setupAnim(data);
    }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        if (fade == null) {
            if (active(animation)) animation.get3DTransform(bone);
            return;
        }
        PlayerAnimBone from = new PlayerAnimBone(bone.getName()).copyOtherBone(bone);
        if (active(fadeFrom)) fadeFrom.get3DTransform(from);
        PlayerAnimBone to = new PlayerAnimBone(bone.getName()).copyOtherBone(bone);
        if (active(animation)) animation.get3DTransform(to);
        float w = fade.weight(Math.min(1f, (fadeTick + partialTick) / fade.getLength()));
        from.position.lerp(to.position, w, bone.position);
        from.rotation.lerp(to.rotation, w, bone.rotation);
        from.scale.lerp(to.scale, w, bone.scale);
        bone.bend = from.bend + (to.bend - from.bend) * w;
    }

    @Override
    public @NotNull FirstPersonMode getFirstPersonMode() {
        return animation != null ? animation.getFirstPersonMode() : FirstPersonMode.NONE;
    }

    @Override
    public @NotNull FirstPersonConfiguration getFirstPersonConfiguration() {
        return animation != null ? animation.getFirstPersonConfiguration() : new FirstPersonConfiguration();
    }
}

// Stand-in for KosmX PlayerAnimator's dev.kosmx.playerAnim.api.layered.ModifierLayer (not the real one): holds one animation.
package dev.kosmx.playerAnim.api.layered;

public class ModifierLayer implements IAnimation {
    private IAnimation animation;

    public IAnimation getAnimation() {
        return animation;
    }

    public void setAnimation(IAnimation animation) {
        this.animation = animation;
    }

    /** Active while it holds an animation that is itself active. */
    @Override
    public boolean isActive() {
        return animation != null && animation.isActive();
    }
}

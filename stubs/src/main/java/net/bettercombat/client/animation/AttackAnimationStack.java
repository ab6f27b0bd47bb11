// Stand-in for Better Combat 3.x's net.bettercombat.client.animation.AttackAnimationStack (not the real one): the attack layer.
package net.bettercombat.client.animation;

import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.RawAnimation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.ModifierLayer;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;

import org.jetbrains.annotations.NotNull;

import net.minecraft.world.entity.player.Player;

/** Plays one attack clip at a time on its {@link #base} layer; usable as a player's animation layer. */
public class AttackAnimationStack implements IAnimation {
    public final ModifierLayer<IAnimation> base = new ModifierLayer<>();
    private final PlayerAnimationController controller;
    private Animation triggered;

    public AttackAnimationStack(Player player) {
        controller = new PlayerAnimationController(player, (c, data, setter) -> PlayState.CONTINUE);
        base.setAnimation(controller);
    }

    /** Starts an attack clip, played once. */
    public void playAttack(Animation attack) {
        triggered = attack;
        controller.triggerAnimation(RawAnimation.begin().then(attack, Animation.LoopType.PLAY_ONCE));
    }

    /** The attack clip started last (kept after it ends), or null. */
    public Animation getTriggeredAnimation() {
        return triggered;
    }

    /** The attack clip playing now, or null. */
    public Animation getCurrentAnimationInstance() {
        return controller.getCurrentAnimation();
    }

    @Override
    public boolean isActive() {
        return base.isActive();
    }

    @Override
    public void tick(AnimationData data) {
        base.tick(data);
    }

    @Override
    public void setupAnim(AnimationData data) {
        base.setupAnim(data);
    }

    @Override
    public void get3DTransform(@NotNull PlayerAnimBone bone) {
        base.get3DTransform(bone);
    }
}

// Stand-in for Better Combat 2.x's net.bettercombat.client.animation.AttackAnimationSubStack (not the real one): the attack slot.
package net.bettercombat.client.animation;

import dev.kosmx.playerAnim.api.layered.ModifierLayer;

public class AttackAnimationSubStack {
    /** The attack layer; active while it plays an attack (e.g. a KeyframeAnimationPlayer). */
    public ModifierLayer base = new ModifierLayer();
}

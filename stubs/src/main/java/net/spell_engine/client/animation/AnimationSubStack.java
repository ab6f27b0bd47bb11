// Stand-in for Spell Engine's net.spell_engine.client.animation.AnimationSubStack (not the real one): one player animation slot.
package net.spell_engine.client.animation;

import dev.kosmx.playerAnim.api.layered.ModifierLayer;

public class AnimationSubStack {
    /** The slot's layer; active while it plays an animation. */
    public ModifierLayer base = new ModifierLayer();
}

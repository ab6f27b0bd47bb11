// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer (not the real class): a
// player as the client sees it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    // Fields that other mods' mixins add to this class in a real game (the compat code reflects on
    // them): Better Combat's attack stack, Spell Engine's cast and release stacks.
    public Object attackAnimation;
    public net.spell_engine.client.animation.AnimationSubStack spellCastAnimation =
            new net.spell_engine.client.animation.AnimationSubStack();
    public net.spell_engine.client.animation.AnimationSubStack spellReleaseAnimation =
            new net.spell_engine.client.animation.AnimationSubStack();

    public AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }
}

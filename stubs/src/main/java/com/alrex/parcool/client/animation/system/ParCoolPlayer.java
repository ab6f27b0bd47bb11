// Stand-in for a player as ParCool's mixin makes it (not the real one): a client player with a ParCool animator.
package com.alrex.parcool.client.animation.system;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

public class ParCoolPlayer extends AbstractClientPlayer implements IPlayerAnimatorHolder {
    public final PlayerAnimator parCoolAnimator = new PlayerAnimator();

    public ParCoolPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    @Override
    public PlayerAnimator getParCoolPlayerAnimator() {
        return parCoolAnimator;
    }
}

// Stand-in for PlayerAnimationLib's com.zigythebird.playeranim.api.PlayerAnimationAccess (not the real one).
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/** Per player (weakly held) animation stack, built on first access from the registered factories. */
public final class PlayerAnimationAccess {
    private static final Map<Player, AvatarAnimManager> MANAGERS = new WeakHashMap<>();

    public static AvatarAnimManager getPlayerAnimManager(Player player) {
        return MANAGERS.computeIfAbsent(player,
                p -> new AvatarAnimManager(p, PlayerAnimationFactory.ANIMATION_DATA_FACTORY.entries()));
    }

    /** The layer registered under {@code id} for this player, or null. */
    public static IAnimation getPlayerAnimationLayer(Player player, Identifier id) {
        return getPlayerAnimManager(player).getLayer(id);
    }
}

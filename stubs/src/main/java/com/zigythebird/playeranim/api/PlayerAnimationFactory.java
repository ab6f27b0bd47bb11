// Stand-in for PlayerAnimationLib's com.zigythebird.playeranim.api.PlayerAnimationFactory (not the real one).
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/** Registry of layer factories; each player's animation stack is built from all of them. */
public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();

    /** One registered layer: id, priority (lower runs first), and the factory making it per player. */
    public record Entry(Identifier id, int priority, Function<Player, IAnimation> factory) {}

    private final List<Entry> entries = new ArrayList<>();

    private PlayerAnimationFactory() {}

    public void registerFactory(Identifier id, int priority, Function<Player, IAnimation> factory) {
        entries.add(new Entry(id, priority, factory));
    }

    /** The registered factories in registration order. */
    public List<Entry> entries() {
        return entries;
    }
}

// Stand-in for PlayerAnimationLib's com.zigythebird.playeranim.animation.AvatarAnimManager (not the real one).
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * One player's layers, ordered by priority (lowest first; equal priorities keep registration order).
 * Host-facing: {@link #tick}, {@link #setupAnim}, {@link #pose}, {@link #layersById}.
 */
public class AvatarAnimManager {
    private final List<Pair<Integer, IAnimation>> layers = new ArrayList<>();
    private final Map<Identifier, IAnimation> byId = new LinkedHashMap<>();

    public AvatarAnimManager(Player player, List<PlayerAnimationFactory.Entry> factories) {
        List<PlayerAnimationFactory.Entry> sorted = new ArrayList<>(factories);
        sorted.sort(Comparator.comparingInt(PlayerAnimationFactory.Entry::priority));
        for (PlayerAnimationFactory.Entry e : sorted) {
            IAnimation layer = e.factory().apply(player);
            if (layer == null) continue;
            layers.add(Pair.of(e.priority(), layer));
            byId.put(e.id(), layer);
        }
    }

    /** (priority, layer) pairs, lowest priority first. */
    public List<Pair<Integer, IAnimation>> getLayers() {
        return layers;
    }

    public IAnimation getLayer(Identifier id) {
        return byId.get(id);
    }

    /** Host-facing: layer id to layer, in priority order. */
    public Map<Identifier, IAnimation> layersById() {
        return byId;
    }

    /** Host-facing: one client tick; every layer ticks, active or not. */
    public void tick(AnimationData data) {
        for (Pair<Integer, IAnimation> l : layers) l.right().tick(data);
    }

    /** Host-facing: start of a frame; each active layer sets up, in priority order. */
    public void setupAnim(AnimationData data) {
        for (Pair<Integer, IAnimation> l : layers) {
            if (l.right().isActive()) l.right().setupAnim(data);
        }
    }

    /** Host-facing: a neutral bone of this name posed by each active layer in priority order. */
    public PlayerAnimBone pose(String boneName) {
        PlayerAnimBone bone = new PlayerAnimBone(boneName);
        for (Pair<Integer, IAnimation> l : layers) {
            if (l.right().isActive()) l.right().get3DTransform(bone);
        }
        return bone;
    }
}

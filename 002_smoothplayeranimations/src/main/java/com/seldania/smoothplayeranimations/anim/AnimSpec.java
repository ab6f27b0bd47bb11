/*
 * Pairs an animation id with the player-animation layer it is meant to play on.
 */
package com.seldania.smoothplayeranimations.anim;

import net.minecraft.resources.Identifier;

/**
 * 单层动画目标：动画 {@link Identifier} + 其所在图层。
 */
public record AnimSpec(Identifier animId, PlayerAnimManager.Layer layer) {

    /** 便捷构造：{@code AnimSpec.on(动画ID, 层)}。 */
    public static AnimSpec on(Identifier animId, PlayerAnimManager.Layer layer) {
        return new AnimSpec(animId, layer);
    }
}

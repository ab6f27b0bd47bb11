/*
 * Adds a ParCoolPlayer next to a plain player and sets its animator playing while ParCool's
 * animation switch is toggled. The checks show that the lower-body layer is released only when an
 * animation plays and the switch is on, and that it returns to idle once playing stops.
 */
package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrex.parcool.client.animation.system.ParCoolPlayer;
import com.alrex.parcool.client.animation.system.config.AnimationSystemConfig;
import com.seldania.smoothplayeranimations.Game;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** While ParCool animates a player (and its animations are on), that player's layers are released. */
class ParCoolCompatTest {
    @Test
    void parCoolAnimationReleasesTheLayers() {
        Game game = new Game().run("player steve 0 64 0");
        ParCoolPlayer alex = new ParCoolPlayer(Minecraft.getInstance().level, "alex");
        alex.setPos(2, 64, 0);
        game.host.addPlayer("alex", alex);
        game.run("tick 5");
        alex.parCoolAnimator.playing = "vault";
        // With the switch off, the playing vault is ignored, so idle stays.
        AnimationSystemConfig.getInstance().enableAnimation.set(false);
        game.run("tick");
        assertEquals("smoothplayeranimations:idle", game.layer("alex", "lower_body"));
        AnimationSystemConfig.getInstance().enableAnimation.set(true);
        game.run("tick");
        assertEquals("none", game.layer("alex", "lower_body"));
        alex.parCoolAnimator.playing = null;
        game.run("tick 5");
        assertEquals("smoothplayeranimations:idle", game.layer("alex", "lower_body"));
    }
}

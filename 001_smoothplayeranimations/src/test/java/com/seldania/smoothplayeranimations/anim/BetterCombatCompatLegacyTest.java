/*
 * Starts a game with Better Combat reported as loaded and the legacy KosmX library chosen in the
 * config. It installs a 20-tick keyframe attack on the player's attack sub-stack, then moves the
 * attack's tick by hand to check when the lower-body layer is cleared and when the idle clip comes
 * back.
 */
package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seldania.smoothplayeranimations.Game;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;

import net.bettercombat.client.animation.AttackAnimationSubStack;

import org.junit.jupiter.api.Test;

/** Legacy (KosmX) library: the base is cleared during an attack and returns 8 ticks before its stop tick. */
class BetterCombatCompatLegacyTest {
    @Test
    void legacyAttackClearsTheBaseUntilTheReleaseLead() {
        Game game = new Game("bettercombat");
        SmoothAnimConfig.get().general.betterCombatLibrary = SmoothAnimConfig.BcLibrary.LEGACY_KOSMX;
        game.run("player steve 0 64 0", "tick 5");
        assertEquals("smoothplayeranimations:idle", game.layer("steve", "lower_body"));

        AttackAnimationSubStack sub = new AttackAnimationSubStack();
        KeyframeAnimationPlayer attack = new KeyframeAnimationPlayer(20);
        sub.base.setAnimation(attack);
        // The sub-stack goes into the player's attackAnimation field, and the next tick sees the
        // running attack and clears the base.
        game.host.player("steve").attackAnimation = sub;
        game.run("tick");
        assertEquals("none", game.layer("steve", "lower_body"));
        attack.setCurrentTick(11);
        game.run("tick");
        assertEquals("none", game.layer("steve", "lower_body"));
        // 20 ticks minus the 8-tick lead gives 12: at tick 11 the base stays cleared, and at tick
        // 12 the idle clip returns.
        attack.setCurrentTick(12);
        game.run("tick");
        assertEquals("smoothplayeranimations:idle", game.layer("steve", "lower_body"));
    }
}

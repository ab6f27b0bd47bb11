package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.Animation;

import net.bettercombat.api.WeaponAttributes;
import net.bettercombat.client.animation.AttackAnimationStack;
import net.bettercombat.logic.WeaponRegistry;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Better Combat (modern stack): attack clips get a torso, attacks mask the base, weapons take the arms. */
class BetterCombatCompatTest {
    // compat/poses: idle turns head, right_arm and left_arm 20/10/10 degrees; bettercombat:slash turns right_arm -90.
    private static final String POSES = "pack src/test/resources/compat/poses";

    @Test
    void attackClipsGetTorsoAndMaskTheBaseWeaponsTakeTheArms() {
        Game game = new Game("bettercombat").run(POSES, "reload");
        // Better Combat's attack layer on every player's stack, set into the field its mixin adds.
        Identifier attackLayer = Identifier.fromNamespaceAndPath("bettercombat", "attack");
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(attackLayer, 3000, p -> {
            AttackAnimationStack stack = new AttackAnimationStack(p);
            ((AbstractClientPlayer) p).attackAnimation = stack;
            return stack;
        });
        game.run("player steve 0 64 0", "tick 10", "frame");
        Animation slash = PlayerAnimResources.getAnimation(Identifier.fromNamespaceAndPath("bettercombat", "slash"));
        assertTrue(slash.boneAnimations().containsKey("torso"));
        assertEquals(Boolean.TRUE, slash.data().get("easeBeforeKeyframe"));
        assertTrue(game.output().contains("head pos(0.00 0.00 0.00) rot(20.0 0.0 0.0)"));

        ((AttackAnimationStack) game.host.player("steve").attackAnimation).playAttack(slash);
        game.run("tick 8", "frame");
        // The base keeps body, legs and the attack's bones (right_arm, torso): head and left arm lose the idle pose.
        String out = game.output();
        assertTrue(out.contains("head pos(0.00 0.00 0.00) rot(0.0 0.0 0.0)"), out);
        assertTrue(out.contains("left_arm pos(0.00 0.00 0.00) rot(0.0 0.0 0.0)"), out);
        assertTrue(out.contains("right_arm pos(0.00 0.00 0.00) rot(-90.0 0.0 0.0)"), out);

        game.run("tick 20", "frame");
        out = game.output();
        assertTrue(out.contains("head pos(0.00 0.00 0.00) rot(20.0 0.0 0.0)"), out);
        assertTrue(out.contains("left_arm pos(0.00 0.00 0.00) rot(10.0 0.0 0.0)"), out);

        // A two-handed weapon with a hold pose: swings and the arms are left to Better Combat.
        game.run("hold steve main iron_sword", "tick 5", "swing steve main", "tick 2");
        assertEquals("smoothplayeranimations:tool_sword_swing", game.layer("steve", "upper_body"));
        game.output();
        WeaponRegistry.register(Items.DIAMOND_SWORD, new WeaponAttributes(true, "pose"));
        game.run("tick 10", "hold steve main diamond_sword", "tick 5", "swing steve main", "tick 2", "frame");
        assertEquals("none", game.layer("steve", "upper_body"));
        out = game.output();
        assertFalse(out.contains("tool_sword_swing"), out);
        // The base is masked to body, legs, torso and head: the arms are left to Better Combat.
        assertTrue(out.contains("head pos(0.00 0.00 0.00) rot(20.0 0.0 0.0)"), out);
        assertTrue(out.contains("right_arm pos(0.00 0.00 0.00) rot(0.0 0.0 0.0)"), out);
    }
}

package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.corosus.watut.PlayerStatus;
import com.corosus.watut.WatutMod;
import com.seldania.smoothplayeranimations.Game;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.spell_engine.internals.casting.SpellCasterPlayer;

import org.junit.jupiter.api.Test;

/** WATUT's chat state and a Spell Engine cast take the arms and the head; so does a loaded Musket Mod gun, which also stops the lantern physics. */
class MixinAnimCompatTest {
    // compat/poses: idle turns head, right_arm and left_arm 20/10/10 degrees.
    private static final String HEAD_POSED = "head pos(0.00 0.00 0.00) rot(20.0 0.0 0.0)";
    private static final String ARM_POSED = "right_arm pos(0.00 0.00 0.00) rot(10.0 0.0 0.0)";
    private static final String ITEM_AT_REST = "right_item pos(0.00 0.00 0.00) rot(0.0 0.0 0.0)";

    @Test
    void mixinModsTakeArmsAndHead() {
        Game game = new Game("watut", "spell_engine").run("mod musketmod", "pack src/test/resources/compat/poses",
                "reload", "player steve 0 64 0", "tick 10");
        AbstractClientPlayer steve = game.host.player("steve");
        assertPosed(game, true);

        PlayerStatus status = WatutMod.getPlayerStatusManagerClient().getStatus(steve);
        status.playerChatState = PlayerStatus.PlayerChatState.CHAT_TYPING;
        assertPosed(game, false);
        status.playerChatState = PlayerStatus.PlayerChatState.NONE;
        assertPosed(game, true);

        // Spell Engine's cast layer, in the field its mixin adds.
        steve.spellCastAnimation.base.setAnimation(new KeyframeAnimationPlayer(40));
        assertPosed(game, false);
        // Crouching while the cast pins the arms standing: the base clip drops them with the body.
        game.run("set steve crouching=true", "tick 5");
        assertEquals(-3.2f, game.pose("steve", "right_arm", "pos")[1], 0.01f);
        game.run("set steve crouching=false");
        steve.spellCastAnimation.base.setAnimation(null);
        assertPosed(game, true);

        // Musket Mod's gun in the off hand while a lantern swings in the main hand: held unloaded it
        // changes nothing; loaded, it is aimed, and the arms, the head and the lantern physics stop.
        game.run("hold steve main lantern", "hold steve off musketmod:musket", "set steve velocity=0.2,0,0",
                "tick 3", "frame");
        String out = game.output();
        assertTrue(!out.contains(ITEM_AT_REST) && out.contains(HEAD_POSED) && out.contains(ARM_POSED), out);
        game.run("charge steve off", "tick 3", "frame");
        out = game.output();
        assertTrue(out.contains(ITEM_AT_REST) && !out.contains(HEAD_POSED) && !out.contains(ARM_POSED), out);

        // A caster player (Spell Engine's interface) casting a spell.
        SpellCasterPlayer alex = new SpellCasterPlayer(Minecraft.getInstance().level, "alex");
        alex.setPos(2, 64, 0);
        game.host.addPlayer("alex", alex);
        game.run("tick 10", "frame");
        out = game.output();
        assertTrue(out.substring(out.indexOf("frame alex:")).contains(HEAD_POSED), out);
        alex.castingSpell = "fireball";
        game.run("tick 10", "frame");
        out = game.output();
        out = out.substring(out.indexOf("frame alex:"));
        assertTrue(!out.contains(HEAD_POSED) && !out.contains(ARM_POSED), out);

        // CEM animation (compat/look_pack turns the head 10 degrees on y): while WATUT's chat pose
        // owns the arms, the arm-yielding CEM base hands it the head as well.
        status.playerChatState = PlayerStatus.PlayerChatState.CHAT_TYPING;
        game.run("pack src/test/resources/compat/look_pack", "reload", "tick 3");
        assertEquals(0f, game.pose("steve", "head", "rot")[1], 0.1f);
    }

    /** After a few ticks and a frame: whether the base clip still poses the head and arms. */
    private static void assertPosed(Game game, boolean posed) {
        game.run("tick 10", "frame");
        String out = game.output();
        assertTrue(out.contains(HEAD_POSED) == posed && out.contains(ARM_POSED) == posed, out);
    }
}

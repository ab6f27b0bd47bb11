/*
 * Checks which clip the upper-body layer reports, and how arm and item bones are posed, as a
 * scripted player swings, uses, releases, holds and swaps items. Each test starts from game(),
 * which loads the test pack, reloads, spawns the player and ticks three times, so the pack's rules
 * are in force before the first action. Every action is followed by a tick before anything is
 * read, and runs of ten ticks separate one action's clip from the next.
 */
package com.seldania.smoothplayeranimations.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import java.nio.file.Path;

import net.minecraft.core.component.DataComponents;

import org.junit.jupiter.api.Test;

/** What the upper-body layer plays for swings, item use, releases, holds and swaps. */
class ActionControllerTest {
    /** Pack: a stick SWING and HOLD rule, and tool_axe_swing / stick_hold turning right_item 30 degrees. */
    private static final String PACK = "pack " + Path.of("src/test/resources/anims/actions").toAbsolutePath();
    /**
     * Namespace prefix joined to the bare clip names in the assertions.
     */
    private static final String NS = "smoothplayeranimations:";

    /**
     * The pack is loaded and reloaded before the player spawns; each call builds a separate Game,
     * so tests share no session.
     */
    private static Game game() {
        return new Game().run(PACK, "reload", "player steve 0 64 0", "tick 3");
    }

    @Test
    void swingPlaysTheHeldItemsClipMirroredForTheOffHand() {
        // With nothing held, a main-hand swing plays punch.
        Game game = game().run("swing steve main", "tick");
        assertEquals(NS + "punch", game.layer("steve", "upper_body"));
        // The sword picks the built-in tool_sword_swing, and the stick picks stick_swing through
        // the pack's stick SWING rule.
        game.run("tick 10", "hold steve main iron_sword", "swing steve main", "tick");
        assertEquals(NS + "tool_sword_swing", game.layer("steve", "upper_body"));
        game.run("tick 10", "hold steve main stick", "swing steve main", "tick");
        assertEquals(NS + "stick_swing", game.layer("steve", "upper_body"));
        // The main hand still holds the stick; swinging the off hand makes the off-hand axe pick
        // the clip.
        game.run("tick 10", "hold steve off iron_axe", "swing steve off", "tick");
        assertEquals(NS + "tool_axe_swing", game.layer("steve", "upper_body"));
        // The clip turns right_item; swung with the off hand it turns the left item the other way.
        assertEquals(-30f, game.pose("steve", "left_item", "rot")[2], 0.1f);
        // The right item stays at zero, since the mirrored clip turns only the left item.
        assertEquals(0f, game.pose("steve", "right_item", "rot")[2], 0.1f);
    }

    @Test
    void itemUsePlaysItsClipAndBowArmsFollowTheLook() {
        // Bread and a potion both play eating; stopuse and ten ticks end one use before the next
        // item is used.
        Game game = game().run("hold steve main bread", "use steve main", "tick");
        assertEquals(NS + "eating", game.layer("steve", "upper_body"));
        game.run("stopuse steve", "tick 10", "hold steve main potion", "use steve main", "tick");
        assertEquals(NS + "eating", game.layer("steve", "upper_body"));
        // The pitch is set after use starts, and five ticks later the right arm's x rotation has
        // followed the look to -30.
        game.run("stopuse steve", "tick 10", "hold steve main bow", "use steve main", "set steve pitch=-30", "tick 5");
        assertEquals(NS + "use_bow", game.layer("steve", "upper_body"));
        assertEquals(-30f, game.pose("steve", "right_arm", "rot")[0], 0.1f);
    }

    @Test
    void releasingABowOrFiringACrossbowPlaysTheRelease() {
        // Drawing for five ticks and then stopping use gives release_bow on the next tick.
        Game game = game().run("hold steve main bow", "use steve main", "tick 5", "stopuse steve", "tick");
        assertEquals(NS + "release_bow", game.layer("steve", "upper_body"));
        game.run("tick 10", "hold steve main crossbow", "charge steve main", "tick 3");
        // Clearing the stack's charged projectiles turns the crossbow from loaded to unloaded
        // between two ticks, which the next tick reads as a release.
        game.host.player("steve").getMainHandItem().set(DataComponents.CHARGED_PROJECTILES, null);
        game.run("tick");
        assertEquals(NS + "release_crossbow", game.layer("steve", "upper_body"));
    }

    @Test
    void loadedCrossbowAndMapAreHeld() {
        // A charged crossbow in hand plays hold_crossbow.
        Game game = game().run("hold steve main crossbow", "charge steve main", "tick");
        assertEquals(NS + "hold_crossbow", game.layer("steve", "upper_body"));
        // With the map option still off, a filled map in hand leaves the layer empty.
        game.run("hold steve main filled_map", "tick");
        assertEquals("none", game.layer("steve", "upper_body"));
        SmoothAnimConfig.get().tools.map = true;
        // The output read here is discarded, so the count below covers only the 30 ticks after the
        // option is turned on.
        game.output();
        game.run("tick 30");
        assertEquals(NS + "hold_map", game.layer("steve", "upper_body"));
        // Started once and held, not restarted each tick; released when the map leaves the hand.
        assertEquals(1, game.output().split("upper_body -> " + NS + "hold_map", -1).length - 1);
        game.run("hold steve main air", "tick");
        assertEquals("none", game.layer("steve", "upper_body"));
    }

    @Test
    void holdRulesLanternsAndTwoOneHandedHolds() {
        // A lantern in the main hand plays hold_lantern; a soul lantern added to the off hand
        // switches to hold_lantern_both.
        Game game = game().run("hold steve main lantern", "tick");
        assertEquals(NS + "hold_lantern", game.layer("steve", "upper_body"));
        game.run("hold steve off soul_lantern", "tick");
        assertEquals(NS + "hold_lantern_both", game.layer("steve", "upper_body"));
        // The stick's hold rule turns right_item only, a one-handed hold: both hands play it.
        game.run("hold steve main stick", "hold steve off air", "tick", "hold steve off stick", "tick 5");
        // After five ticks with sticks in both hands, right_item is at +30 and left_item at the
        // mirrored -30.
        assertEquals(30f, game.pose("steve", "right_item", "rot")[2], 0.1f);
        assertEquals(-30f, game.pose("steve", "left_item", "rot")[2], 0.1f);
    }

    @Test
    void swappingTheHandsRollsTheArmsForSevenTicks() {
        // The sword and the bread trade hands between two ticks, which is read as a swap.
        Game game = game().run("hold steve main iron_sword", "hold steve off bread", "tick",
                "hold steve main bread", "hold steve off iron_sword", "tick");
        assertEquals("SwapHandsAnimation", game.layer("steve", "upper_body"));
        game.run("tick 2");
        // Two ticks into the swap the right arm's roll is already past -15.
        assertTrue(game.pose("steve", "right_arm", "rot")[2] < -15f);
        game.run("tick 4");
        // The swap tick plus 2 plus 4 makes seven ticks, after which the layer is empty again.
        assertEquals("none", game.layer("steve", "upper_body"));
    }
}

/*
 * Runs a scripted session in which one player holds a lantern in the main hand and walks, then
 * reads the posed item roll and the item-model condition before and after the lantern option is
 * switched off. Commands run in order, so the hold and the motion are set before the ticks that
 * read them.
 */
package com.seldania.smoothplayeranimations.pose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;
import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperties;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.world.item.ItemDisplayContext;

import org.junit.jupiter.api.Test;

/** A held lantern swings with the holder's motion; item models see the lantern condition. */
class LanternPhysicsAnimationTest {
    @Test
    void heldLanternSwingsAndItemModelsSeeTheCondition() {
        // The lantern is in hand and ticked twice before motion starts, so the roll checked next
        // comes from three ticks of walking at 0.2 along x.
        Game game = new Game().run("player steve 0 64 0", "hold steve main lantern", "tick 2",
                "set steve move=0,1 velocity=0.2,0,0", "tick 3");
        // Index 2 of the rotation is the roll; a magnitude above 1 counts as swinging, in either
        // direction.
        assertTrue(Math.abs(game.pose("steve", "right_item", "rot")[2]) > 1f);
        // The off hand is empty and must stay at zero roll, within 0.01.
        assertEquals(0f, game.pose("steve", "left_item", "rot")[2], 0.01f);
        // The condition is looked up by id in the vanilla registry of conditional item-model
        // properties, so the lookup only resolves if the mod registered it as lantern_animation.
        ConditionalItemModelProperty condition = (ConditionalItemModelProperty)
                ConditionalItemModelProperties.ID_MAPPER.get(SmoothAnim.id("lantern_animation")).value();
        var steve = game.host.player("steve");
        assertTrue(condition.get(steve.getMainHandItem(), null, steve, 0, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND));
        // The option takes effect on the next tick with no reload: the roll returns to zero and
        // the same stack now reads false.
        SmoothAnimConfig.get().procedural.lanternAnimation = false;
        game.run("tick");
        assertEquals(0f, game.pose("steve", "right_item", "rot")[2], 0.01f);
        assertFalse(condition.get(steve.getMainHandItem(), null, steve, 0, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND));
    }
}

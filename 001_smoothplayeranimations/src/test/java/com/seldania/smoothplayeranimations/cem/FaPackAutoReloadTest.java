/*
 * Uses CemContent.generation as a reload counter around two pack-screen sessions. Opening and
 * closing the pack selection screen with no change leaves it alone. Adding a directory named
 * FA_expressions before closing raises it by exactly one. isExpressionPackId is also checked
 * against sample ids that should and should not match.
 */
package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

import org.junit.jupiter.api.Test;

/** Closing the pack screen with an expression pack newly selected reloads resources once. */
class FaPackAutoReloadTest {
    @Test
    void reloadsOnceAfterPackScreenClosesWithExpressionPack() throws Exception {
        Game game = new Game().run("player steve 0 64 0", "tick");
        Minecraft mc = Minecraft.getInstance();
        // Read once, so both sessions compare against the same base.
        int gen = CemContent.generation();
        // Open and close with no change: no reload.
        mc.setScreen(new PackSelectionScreen());
        game.run("tick", "close", "tick");
        assertEquals(gen, CemContent.generation());

        mc.setScreen(new PackSelectionScreen());
        // Three ticks after close leave room for a second reload; a rise of exactly one shows it
        // runs once.
        game.run("tick", "pack " + Files.createDirectory(game.gameDir.resolve("FA_expressions")), "close", "tick 3");
        assertEquals(gen + 1, CemContent.generation());
    }

    @Test
    void expressionPackIdsMatch() {
        // Matches include a file/ prefix, a bare fa, fa as a hyphen-separated word, Expressions in
        // any case, and Facial Animations.
        for (String id : new String[] {"file/FA+ v3.zip", "file/FA_expressions", "fa", "my-fa-pack",
                "JustExpressions", "Facial Animations", "player_expression_pack"}) {
            assertTrue(FaPackAutoReload.isExpressionPackId(id), id);
        }
        // Ids with fa inside another word, an empty id and null must all be refused.
        for (String id : new String[] {"fast_leaves", "sofa", "fabric", "", null}) {
            assertFalse(FaPackAutoReload.isExpressionPackId(id), id);
        }
    }
}

package com.seldania.smoothplayeranimations.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

/** Rules added in the editor (typed item, Fill, trigger, swing kind, clip picker) are saved by Done and played; Cancel restores. */
class ItemRulesScreenTest {
    @Test
    void doneSavesAndAppliesRulesAndCancelRestoresThem() throws Exception {
        Game game = new Game().run("player steve 0 64 0", "hold steve main stick", "tick 2",
                "screen config", "press Edit Rules...");
        // The title and the empty-list hint are drawn (opaque text).
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        Minecraft.getInstance().screen.extractRenderState(g, -1, -1, 0f);
        String drawn = String.join("\n", g.calls) + "\n";
        assertTrue(drawn.contains(" Item Animation Rules\n") && drawn.contains(" No rules yet.\n"), drawn);
        game.run(
                "press Add Rule", "type Item minecraft:stick", "press Trigger", "press Swing", "press Swing",
                "press Add Rule", "press Fill#2", "press Default (Punch)", "press Hold Light", "press Done", "close");
        String saved = Files.readString(game.gameDir.resolve("config/smoothplayeranimations.json"));
        assertTrue(saved.contains("\"type\": \"SWING\",\n        \"swingKind\": \"AXE\"")
                && saved.contains("\"animation\": \"HOLD_LIGHT\"")
                && !saved.contains("\"item\": \"\""), saved);

        game.run("tick 3");
        assertEquals("smoothplayeranimations:hold_light", game.layer("steve", "upper_body"));
        game.run("swing steve main", "tick");
        assertEquals("smoothplayeranimations:tool_axe_swing", game.layer("steve", "upper_body"));

        // Both rules deleted, then the editor closed without Done: they come back unchanged.
        game.run("screen config", "press Edit Rules...", "press ×", "press ×", "close");
        var rules = SmoothAnimConfig.get().itemAnims.rules;
        assertEquals(2, rules.size());
        assertEquals(SmoothAnimConfig.SwingKind.AXE, rules.get(0).swingKind);
        assertEquals(SmoothAnimConfig.ClipChoice.HOLD_LIGHT, rules.get(1).animation);
    }
}

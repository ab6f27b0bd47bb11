/*
 * Scripts the config screen through Game commands, reading each screen's text from the output. The
 * rules button leads to the editor. Turning off Walking and Running while CEM Animation is on
 * raises a confirm dialog: No keeps both on, and Yes turns both off. Save then writes both as
 * false to the config file.
 */
package com.seldania.smoothplayeranimations.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The config screen's custom rows: the rules row opens the editor; ground movement asks before CEM goes off. */
class ConfigGuiTest {
    @Test
    void rulesRowOpensEditorAndGroundMoveOffAsksWhileCemIsOn() throws Exception {
        // The press argument is the button label as shown on screen.
        Game game = new Game().run("player steve 0 64 0", "screen config", "press Edit Rules...");
        assertTrue(game.output().contains("screen: Item Animation Rules"));

        game.run("close", "press Walking and Running");
        // The toggle does not flip at once; the confirm dialog is the last screen printed.
        String out = game.output();
        assertTrue(out.endsWith("screen: Turn off walking and running?\n  " + "CEM Animation still drives ground movement. "
                + "Turning this off also turns off CEM Animation.\n  [Yes]  [No]\n"), out);
        game.run("press No");
        out = game.output();
        assertTrue(out.contains("Walking and Running = true") && out.contains("CEM Animation = true"), out);

        game.run("press Walking and Running", "press Yes");
        out = game.output();
        assertTrue(out.contains("Walking and Running = false") && out.contains("CEM Animation = false"), out);
        // After Save, both the live config object and the file it writes are checked.
        game.run("press Save");
        assertFalse(SmoothAnimConfig.get().animations.groundMove || SmoothAnimConfig.get().procedural.cemAnimation);
        String saved = Files.readString(game.gameDir.resolve("config/smoothplayeranimations.json"));
        assertTrue(saved.contains("\"groundMove\": false") && saved.contains("\"cemAnimation\": false"), saved);
    }
}

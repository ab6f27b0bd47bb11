package com.seldania.smoothplayeranimations.config;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;

import host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import traben.entity_model_features.EMF;
import traben.entity_model_features.config.EMFConfigHandler;

/** The config file is read at start, its null sections normalised; a save runs each listener, then writes it. */
class SmoothAnimConfigTest {
    @Test
    void readsNormalisesSavesAndRunsSaveListeners() throws Exception {
        Path dir = Files.createTempDirectory("spa-config");
        Path file = dir.resolve("config/smoothplayeranimations.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"general\": {\"smoothness\": 7}, \"procedural\": null, \"itemAnims\": {\"rules\": null}}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FabricLoader.getInstance().addLoadedMod("entity_model_features");
        EMFConfigHandler emf = new EMFConfigHandler();
        EMF.configHandler = emf;
        HostExample host = new HostExample(dir, new PrintStream(out, true, UTF_8));
        host.start();
        // The null sections tick like defaults; the file's smoothness is the idle fade.
        for (String line : new String[] {"player steve 0 64 0", "hold steve main stick", "tick"}) host.run(line);
        assertTrue(out.toString(UTF_8).contains("steve lower_body -> smoothplayeranimations:idle (fade 7)"), out.toString(UTF_8));

        // One save from the rules editor's Done, CEM animation turned off before it: a rule with no
        // item yet is filled from the main hand and written by that save, the clip-length cache
        // drops the built-in walking clip now gated off, and EMF's player models are given back.
        assertEquals(Set.of("player", "player_slim", "elytra"), emf.getConfig().modelsNamesDisabled);
        assertEquals(20, PlayerAnimManager.animationEndTick(SmoothAnim.id("walking"), -1));
        SmoothAnimConfig.get().procedural.cemAnimation = false;
        for (String line : new String[] {"screen config", "press Edit Rules...", "press Add Rule",
                "press Trigger", "press Swing", "press Swing", "press Done", "close"}) host.run(line);
        String saved = Files.readString(file);
        assertTrue(saved.contains("\"smoothness\": 7") && saved.contains("\"cemAnimation\": false")
                && saved.contains("\"item\": \"minecraft:stick\",\n        \"match\": \"EXACT\",\n        \"type\": \"SWING\",\n        \"swingKind\": \"AXE\""), saved);
        assertEquals(-1, PlayerAnimManager.animationEndTick(SmoothAnim.id("walking"), -1));
        assertEquals(Set.of(), emf.getConfig().modelsNamesDisabled);
        // The rule was applied by the same save (the axe clip plays once CEM animation is on again).
        SmoothAnimConfig.get().procedural.cemAnimation = true;
        out.reset();
        host.run("swing steve main");
        host.run("tick");
        assertTrue(out.toString(UTF_8).contains("steve upper_body -> smoothplayeranimations:tool_axe_swing"), out.toString(UTF_8));
    }
}

package com.seldania.smoothplayeranimations.config;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.AutoConfig;

import org.junit.jupiter.api.Test;

/** J18: the config file is read at start, its null sections normalised; a save writes it and runs the listeners. */
class SmoothAnimConfigTest {
    @Test
    void readsNormalisesSavesAndRunsSaveListeners() throws Exception {
        Path dir = Files.createTempDirectory("spa-config");
        Path file = dir.resolve("config/smoothplayeranimations.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"general\": {\"smoothness\": 7}, \"procedural\": null, \"itemAnims\": {\"rules\": null}}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HostExample host = new HostExample(dir, new PrintStream(out, true, UTF_8));
        host.start();
        // The null sections tick like defaults; the file's smoothness is the idle fade.
        for (String line : new String[] {"player steve 0 64 0", "hold steve main stick", "tick"}) host.run(line);
        assertTrue(out.toString(UTF_8).contains("steve lower_body -> smoothplayeranimations:idle (fade 7)"), out.toString(UTF_8));

        // A rule with no item yet: the save listener fills it from the main hand and applies it.
        SmoothAnimConfig.ItemRule rule = new SmoothAnimConfig.ItemRule();
        rule.type = SmoothAnimConfig.RuleType.SWING;
        rule.swingKind = SmoothAnimConfig.SwingKind.AXE;
        SmoothAnimConfig.get().itemAnims.rules.add(rule);
        AutoConfig.getConfigHolder(SmoothAnimConfig.class).save();
        assertEquals("minecraft:stick", rule.item);
        String saved = Files.readString(file);
        assertTrue(saved.contains("\"smoothness\": 7") && saved.contains("\"cemAnimation\": true")
                && saved.contains("\"swingKind\": \"AXE\""), saved);
        out.reset();
        host.run("swing steve main");
        host.run("tick");
        assertTrue(out.toString(UTF_8).contains("steve upper_body -> smoothplayeranimations:tool_axe_swing"), out.toString(UTF_8));
    }
}

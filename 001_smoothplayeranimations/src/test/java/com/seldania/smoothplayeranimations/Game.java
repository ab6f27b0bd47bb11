package com.seldania.smoothplayeranimations;

import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.ModifierLayer;

import host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Test helper: the host example started on a game dir of its own, its output kept. */
public final class Game {
    public final Path gameDir;
    public final HostExample host;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts the game with these mods reported as loaded and these session lines run first. */
    public Game(String... mods) {
        try {
            gameDir = Files.createTempDirectory("spa-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String mod : mods) FabricLoader.getInstance().addLoadedMod(mod);
        host = new HostExample(gameDir, new PrintStream(out, true, StandardCharsets.UTF_8));
        host.start();
    }

    /** Runs session lines, one command each. */
    public Game run(String... lines) {
        for (String line : lines) host.run(line);
        return this;
    }

    /** Everything printed so far, then cleared. */
    public String output() {
        String s = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return s;
    }

    /** The label of the clip or animation last installed on a player's mod layer. */
    public String layer(String player, String layerPath) {
        var layer = PlayerAnimationAccess.getPlayerAnimationLayer(host.player(player), SmoothAnim.id(layerPath));
        return ((ModifierLayer<?>) layer).lastChangeLabel();
    }
}

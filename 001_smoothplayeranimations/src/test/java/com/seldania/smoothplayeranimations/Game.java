package com.seldania.smoothplayeranimations;

import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.ModifierLayer;

import host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Test helper: the host example started on a game dir of its own, its output kept. */
public final class Game {
    /** Mods load once per JVM; a later game in the same test class starts from the default config. */
    private static boolean started;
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
        if (started) defaultConfig();
        started = true;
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

    /** Runs one frame and returns one channel ("pos", "rot" in degrees, "scale") of a player's bone, as printed. */
    public float[] pose(String player, String bone, String channel) {
        run("frame");
        String s = out.toString(StandardCharsets.UTF_8);
        int at = s.indexOf(channel + "(", s.indexOf("  " + bone + " ", s.lastIndexOf("frame " + player + ":")));
        String[] v = s.substring(at + channel.length() + 1, s.indexOf(')', at)).split(" ");
        return new float[] {Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2])};
    }

    private static void defaultConfig() {
        SmoothAnimConfig live = SmoothAnimConfig.get();
        SmoothAnimConfig fresh = new SmoothAnimConfig();
        try {
            for (Field f : SmoothAnimConfig.class.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) f.set(live, f.get(fresh));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The label of the clip or animation last installed on a player's mod layer. */
    public String layer(String player, String layerPath) {
        var layer = PlayerAnimationAccess.getPlayerAnimationLayer(host.player(player), SmoothAnim.id(layerPath));
        return ((ModifierLayer<?>) layer).lastChangeLabel();
    }
}

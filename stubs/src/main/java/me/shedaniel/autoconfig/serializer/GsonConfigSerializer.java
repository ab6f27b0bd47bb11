// Stand-in for AutoConfig's me.shedaniel.autoconfig.serializer.GsonConfigSerializer (not the real one).
package me.shedaniel.autoconfig.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Stores the config as pretty-printed JSON in {@code <FabricLoader config dir>/<name>.json}. A missing
 * or unreadable file gives a new default instance; fields the file lacks keep their defaults.
 */
public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Config definition;
    private final Class<T> configClass;

    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.definition = definition;
        this.configClass = configClass;
    }

    private Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(definition.name() + ".json");
    }

    @Override
    public void serialize(T config) {
        try {
            Files.createDirectories(file().getParent());
            try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                GSON.toJson(config, w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public T deserialize() {
        if (!Files.isRegularFile(file())) return createDefault();
        try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            T config = GSON.fromJson(r, configClass);
            return config != null ? config : createDefault();
        } catch (Exception e) {
            System.err.println("[AutoConfig] Cannot read " + file() + ", using defaults: " + e);
            return createDefault();
        }
    }

    @Override
    public T createDefault() {
        try {
            return configClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Config class needs a no-arg constructor: " + configClass, e);
        }
    }
}

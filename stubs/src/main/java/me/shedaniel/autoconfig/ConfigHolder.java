// Stand-in for AutoConfig's me.shedaniel.autoconfig.ConfigHolder (not the real one).
package me.shedaniel.autoconfig;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;
import net.minecraft.world.InteractionResult;

/** The live config object of one registered class, with its file and save listeners. */
public class ConfigHolder<T extends ConfigData> {

    /**
     * Run before each write with the holder and the config: PASS hands on to the next listener,
     * SUCCESS stops the further listeners, FAIL cancels the save.
     */
    @FunctionalInterface
    public interface SaveListener<T extends ConfigData> {
        InteractionResult onSave(ConfigHolder<T> holder, T config);
    }

    private final Config definition;
    private final ConfigSerializer<T> serializer;
    private final List<SaveListener<T>> saveListeners = new ArrayList<>();
    private T config;

    ConfigHolder(Config definition, ConfigSerializer<T> serializer) {
        this.definition = definition;
        this.serializer = serializer;
    }

    public Config getDefinition() {
        return definition;
    }

    public T getConfig() {
        return config;
    }

    /** Reads the file again into a new config object (defaults when absent). */
    public void load() {
        config = serializer.deserialize();
    }

    /** Runs the save listeners in registration order, then writes the config unless one failed. */
    public void save() {
        for (SaveListener<T> l : List.copyOf(saveListeners)) {
            InteractionResult result = l.onSave(this, config);
            if (result == InteractionResult.FAIL) return;
            if (result != InteractionResult.PASS) break;
        }
        serializer.serialize(config);
    }

    public void registerSaveListener(SaveListener<T> listener) {
        saveListeners.add(listener);
    }

    /** A fresh default config (for reset values). */
    public T createDefault() {
        return serializer.createDefault();
    }

    void write() {
        serializer.serialize(config);
    }
}

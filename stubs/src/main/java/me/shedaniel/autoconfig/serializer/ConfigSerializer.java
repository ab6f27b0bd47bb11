// Stand-in for AutoConfig's me.shedaniel.autoconfig.serializer.ConfigSerializer (not the real one).
package me.shedaniel.autoconfig.serializer;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

/** Reads and writes one config class. */
public interface ConfigSerializer<T extends ConfigData> {
    void serialize(T config);

    /** The stored config, or a default one when there is none. */
    T deserialize();

    T createDefault();

    @FunctionalInterface
    interface Factory<T extends ConfigData> {
        ConfigSerializer<T> create(Config definition, Class<T> configClass);
    }
}

// Stand-in for AutoConfig's me.shedaniel.autoconfig.AutoConfigClient (not the real one).
package me.shedaniel.autoconfig;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import me.shedaniel.autoconfig.gui.registry.GuiRegistry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Client side of AutoConfig: per-class GUI registries and the generated config screen. */
public final class AutoConfigClient {
    private static final Map<Class<?>, GuiRegistry> REGISTRIES = new HashMap<>();

    public static GuiRegistry getGuiRegistry(Class<? extends ConfigData> configClass) {
        return REGISTRIES.computeIfAbsent(configClass, k -> new GuiRegistry());
    }

    /**
     * A screen of rows built from the registered class's fields (keys
     * {@code text.autoconfig.<name>.option.<field path>}); Save writes the rows into the config and saves it.
     */
    public static <T extends ConfigData> Supplier<Screen> getConfigScreen(Class<T> configClass, Screen parent) {
        return () -> {
            ConfigHolder<T> holder = AutoConfig.getConfigHolder(configClass);
            String base = "text.autoconfig." + holder.getDefinition().name();
            return new ClothConfigScreen(parent, Component.translatable(base + ".title"),
                    getGuiRegistry(configClass).rowsOf(base + ".option", holder.getConfig(), holder.createDefault()),
                    holder::save);
        };
    }
}

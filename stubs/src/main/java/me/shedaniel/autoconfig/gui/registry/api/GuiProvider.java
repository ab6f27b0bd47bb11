// Stand-in for AutoConfig's me.shedaniel.autoconfig.gui.registry.api.GuiProvider (not the real one).
package me.shedaniel.autoconfig.gui.registry.api;

import java.lang.reflect.Field;
import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

/** Builds the rows for one config field ({@code config}/{@code defaults}: the objects holding it). */
@FunctionalInterface
public interface GuiProvider {
    @SuppressWarnings("rawtypes")
    List<AbstractConfigListEntry> get(String i18n, Field field, Object config, Object defaults, GuiRegistryAccess registry);
}

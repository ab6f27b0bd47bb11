// Stand-in for AutoConfig's me.shedaniel.autoconfig.gui.registry.api.GuiRegistryAccess (not the real one).
package me.shedaniel.autoconfig.gui.registry.api;

/** The registry as a provider: rows for any field, by whatever provider handles it. */
public interface GuiRegistryAccess extends GuiProvider {
}

// Stand-in for ModMenu's com.terraformersmc.modmenu.api.ConfigScreenFactory (not the real one).
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Builds a mod's config screen over the screen that opens it. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}

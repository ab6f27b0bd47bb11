// Stand-in for ModMenu's com.terraformersmc.modmenu.api.ModMenuApi (not the real one).
package com.terraformersmc.modmenu.api;

/** A mod's {@code modmenu} entrypoint: gives the factory of its config screen. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}

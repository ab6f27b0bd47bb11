package com.seldania.smoothplayeranimations.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.autoconfig.AutoConfigClient;

/** ModMenu entrypoint: opens the AutoConfig screen that {@link ConfigGui} customises. */
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> AutoConfigClient.getConfigScreen(SmoothAnimConfig.class, parent).get();
    }
}

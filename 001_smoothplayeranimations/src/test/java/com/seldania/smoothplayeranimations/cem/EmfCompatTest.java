/*
 * Lets the mod's tick find EMF's config handler only after startup, then watches EMF's
 * disabled-model set as CEM animation is toggled and the client stops. The mod adds player_slim
 * and elytra, records them in its own config as emfShieldOwnedIds, and writes EMF's config file.
 * On removal it takes out only those recorded ids, leaving the user's own entry.
 */
package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import traben.entity_model_features.EMF;
import traben.entity_model_features.config.EMFConfigHandler;

/** EMF's player models are disabled while CEM animation is on, and only the mod's own disables are undone. */
class EmfCompatTest {
    @Test
    void playerModelsDisabledWhileCemRunsRestoredOnExit() throws IOException {
        // With no handler, the first tick has nothing to change.
        EMF.configHandler = null; // EMF's config not loaded yet
        Game game = new Game("entity_model_features").run("tick");
        EMFConfigHandler emf = new EMFConfigHandler();
        // This one set instance is asserted on throughout, so every change seen is an edit made in
        // place.
        Set<String> disabled = emf.getConfig().modelsNamesDisabled;
        // A user entry, so the test can show that removal leaves it.
        disabled.add("player"); // the user's own
        EMF.configHandler = emf;
        game.run("tick");
        assertEquals(Set.of("player", "player_slim", "elytra"), disabled);
        // The owned ids are stored in sorted order.
        assertEquals(List.of("elytra", "player_slim"), SmoothAnimConfig.get().emfShieldOwnedIds);
        assertTrue(Files.readString(game.gameDir.resolve("config/entity_model_features.json")).contains("player_slim"));

        // Turning CEM off removes the owned ids on the next tick; turning it back on adds them
        // again.
        SmoothAnimConfig.get().procedural.cemAnimation = false;
        game.run("tick");
        assertEquals(Set.of("player"), disabled);
        SmoothAnimConfig.get().procedural.cemAnimation = true;
        game.run("tick");
        assertEquals(Set.of("player", "player_slim", "elytra"), disabled);

        // Firing the stopping event directly runs the mod's exit handling.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(Minecraft.getInstance());
        assertEquals(Set.of("player"), disabled);
        // The rewritten file holds only the user's entry.
        assertEquals("{\"modelsNamesDisabled\":[\"player\"]}",
                Files.readString(game.gameDir.resolve("config/entity_model_features.json")));
    }
}

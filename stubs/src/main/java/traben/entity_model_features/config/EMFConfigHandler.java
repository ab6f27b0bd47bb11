// Stand-in for Entity Model Features' config handler (not the real one): holds the config and saves it.
package traben.entity_model_features.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class EMFConfigHandler {
    private final EMFConfig config = new EMFConfig();

    public EMFConfig getConfig() {
        return config;
    }

    /** Writes {"modelsNamesDisabled":[...]} to {@code <config dir>/entity_model_features.json}. */
    public void saveToFile() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("entity_model_features.json");
        JsonObject json = new JsonObject();
        json.add("modelsNamesDisabled", new Gson().toJsonTree(config.modelsNamesDisabled));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

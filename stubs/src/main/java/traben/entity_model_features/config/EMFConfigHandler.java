// Stand-in for Entity Model Features' config handler (not the real one): holds the config and saves it.
package traben.entity_model_features.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class EMFConfigHandler {
    private final EMFConfig config = new EMFConfig();
    /** Where saveToFile writes; null keeps the config in memory only. */
    public Path file;
    /** How many times saveToFile ran. */
    public int saves;

    public EMFConfig getConfig() {
        return config;
    }

    /** Writes {"modelsNamesDisabled":[...]} to {@link #file} when one is set. */
    public void saveToFile() {
        saves++;
        if (file == null) return;
        JsonObject json = new JsonObject();
        json.add("modelsNamesDisabled", new Gson().toJsonTree(config.modelsNamesDisabled));
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stand-in for Minecraft's net.minecraft.locale.Language (not the real class): the en_us strings of
// every pack, loaded at each resource reload.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class Language {
    private static Language instance;
    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    /** The loaded language; loaded from the game's resources on first use. */
    public static Language getInstance() {
        if (instance == null) load(Minecraft.getInstance().getResourceManager());
        return instance;
    }

    /** Reads assets/NS/lang/en_us.json of every namespace and pack, upper packs overriding lower ones. */
    public static void load(ResourceManager manager) {
        Map<String, String> strings = new HashMap<>();
        for (Identifier id : manager.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).keySet()) {
            for (Resource res : manager.getResourceStack(id)) {
                try (Reader r = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                        strings.put(e.getKey(), e.getValue().getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("Could not read " + id + " from " + res.sourcePackId() + ": " + e);
                }
            }
        }
        instance = new Language(strings);
    }

    public String getOrDefault(String key) { return strings.getOrDefault(key, key); }
}

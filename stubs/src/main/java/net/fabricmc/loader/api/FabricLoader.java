// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader (not the real one).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;

/**
 * Reads every {@code fabric.mod.json} on the class path: its {@code id} counts as a loaded mod and its
 * {@code entrypoints} (class names, or objects with a {@code value}) are kept by key. {@link #loadMods()}
 * creates the {@code client} entrypoints and calls {@code onInitializeClient()}.
 * Host-facing: {@link #setGameDir}, {@link #addLoadedMod}, {@link #loadMods}, {@link #getEntrypoints}.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".");
    private final Set<String> loaded = new LinkedHashSet<>();
    /** Entrypoint key -> class names, in the order the files were found. */
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    /** One instance per entrypoint class. */
    private final Map<String, Object> instances = new HashMap<>();
    private boolean scanned;
    private boolean modsLoaded;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        scan();
        return loaded.contains(id);
    }

    /** Host-facing: report this mod id as loaded. */
    public void addLoadedMod(String id) {
        loaded.add(id);
    }

    public void setGameDir(Path dir) {
        gameDir = dir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Host-facing: read the mod files and run every {@code client} entrypoint, once per process
     *  (a later start in the same JVM, as in tests, keeps the mods already loaded). */
    public void loadMods() {
        if (modsLoaded) return;
        modsLoaded = true;
        for (ClientModInitializer init : getEntrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
    }

    /** Instances of the entrypoints named under {@code key}, created once each. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        scan();
        List<T> out = new ArrayList<>();
        for (String cls : entrypoints.getOrDefault(key, List.of())) {
            Object o = instances.computeIfAbsent(cls, FabricLoader::create);
            out.add(type.cast(o));
        }
        return out;
    }

    private static Object create(String cls) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            return Class.forName(cls, true, cl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + cls, e);
        }
    }

    private synchronized void scan() {
        if (scanned) return;
        scanned = true;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> files = cl.getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    read(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
    }

    private void read(JsonObject mod) {
        if (mod.has("id")) loaded.add(mod.get("id").getAsString());
        if (!mod.has("entrypoints")) return;
        for (Map.Entry<String, JsonElement> e : mod.getAsJsonObject("entrypoints").entrySet()) {
            List<String> list = entrypoints.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
            for (JsonElement v : e.getValue().getAsJsonArray()) {
                list.add(v.isJsonObject() ? v.getAsJsonObject().get("value").getAsString() : v.getAsString());
            }
        }
    }
}

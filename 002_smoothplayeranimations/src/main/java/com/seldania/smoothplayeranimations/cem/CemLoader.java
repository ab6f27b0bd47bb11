package com.seldania.smoothplayeranimations.cem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldania.smoothplayeranimations.SmoothAnim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Parses a player JEM (CEM) into {@link CemAnim}, following its {@code model}
 * &rarr; JPM {@code models[]} include tree.
 *
 * <p>Each {@code animations[]} entry is an object of {@code "target": "expr"}
 * pairs. We produce one {@link CemAnim.Entry} per such pair (skipping
 * {@code __}-prefixed metadata and non-primitive values). Include-tree walk
 * order: the referenced model, then this object's expressions, then its
 * {@code models[]} children.
 */
public final class CemLoader {

    private CemLoader() {
    }

    /**
     * Loads a JEM from raw text, resolving {@code model} references via {@code jpmResolver}.
     *
     * @param jemJson     raw JEM JSON text
     * @param jpmResolver maps a {@code model} path (e.g. {@code "player_main.jpm"}) to its raw text, or null
     */
    public static CemAnim loadJem(String jemJson, Function<String, String> jpmResolver) {
        List<CemAnim.Entry> entries = new ArrayList<>();
        // Malformed JSON or a non-object root throws out of loadJem, and the callers catch it.
        JsonObject root = JsonParser.parseString(jemJson).getAsJsonObject();
        collectFrom(root, jpmResolver, entries);
        return CemAnim.of(entries);
    }

    /** Convenience overload resolving include targets from an in-memory map. */
    public static CemAnim loadJem(String jemJson, Map<String, String> files) {
        return loadJem(jemJson, files::get);
    }

    private static void collectFrom(JsonObject obj, Function<String, String> resolver, List<CemAnim.Entry> out) {
        // 1. Follow the referenced model first.
        if (obj.has("model") && obj.get("model").isJsonPrimitive()) {
            // A null from the resolver means the include is skipped silently.
            String content = resolver.apply(obj.get("model").getAsString());
            if (content != null) {
                // Entries from the included model are added before this object's own, so on the
                // same target this object's later write wins during evaluation.
                collectFrom(JsonParser.parseString(content).getAsJsonObject(), resolver, out);
            }
        }
        // 2. This object's own expressions.
        if (obj.has("animations") && obj.get("animations").isJsonArray()) {
            for (JsonElement animEl : obj.getAsJsonArray("animations")) {
                if (!animEl.isJsonObject()) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> kv : animEl.getAsJsonObject().entrySet()) {
                    // Within one object, Gson keeps key insertion order, which fixes the
                    // evaluation order.
                    if (kv.getKey().startsWith("__")) {
                        continue; // metadata
                    }
                    // Numbers are primitives too; getAsString turns 0.5 into "0.5".
                    if (!kv.getValue().isJsonPrimitive()) {
                        continue; // not a plain expression
                    }
                    try {
                        out.add(new CemAnim.Entry(kv.getKey(), kv.getValue().getAsString()));
                    } catch (RuntimeException e) {
                        SmoothAnim.LOGGER.warn("[cem] skipped bad entry {}: {}", kv.getKey(), e.getMessage());
                    }
                }
            }
        }
        // 3. Then this object's models[] list, in order.
        if (obj.has("models") && obj.get("models").isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray("models")) {
                if (el.isJsonObject()) {
                    collectFrom(el.getAsJsonObject(), resolver, out);
                }
            }
        }
    }
}

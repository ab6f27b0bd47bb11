package com.seldania.smoothplayeranimations.cem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldania.smoothplayeranimations.SmoothAnim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Parse a CEM player {@code .jem} into {@link CemAnim}, resolving external {@code .jpm}
 * sub-models through the caller-supplied {@code resolveJpm} — keeps the parser pure
 * while {@link CemContent} backs it with the resource pack itself.
 *
 * <p>Entries are returned in CEM's original write order, including any inlined
 * {@code .jpm} entries — later entries may read vars that earlier ones assigned.</p>
 */
public final class CemLoader {

    private CemLoader() {
    }

    /**
     * Parse {@code jemJson} into a {@link CemAnim}.
     *
     * @param resolveJpm maps a {@code .jpm} reference to its file content,
     *                   or {@code null} if it cannot be resolved (then skipped).
     */
    public static CemAnim loadJem(String jemJson, Function<String, String> resolveJpm) {
        List<CemAnim.Entry> entries = new ArrayList<>();
        // Malformed JSON or a non-object root throws out of this method; CemContent catches it and
        // skips the pack.
        JsonObject root = JsonParser.parseString(jemJson).getAsJsonObject();
        // A fresh chain set per load, so cycle tracking never leaks between files.
        collectFrom(root, resolveJpm, entries, new HashSet<>());
        return CemAnim.of(entries);
    }

    /** Convenience overload resolving {@code .jpm} references from an in-memory map. */
    public static CemAnim loadJem(String jemJson, Map<String, String> files) {
        // Missing keys give null, so unknown references are skipped instead of failing.
        return loadJem(jemJson, files::get);
    }

    /** Descends {@code model} ({@code .jpm}), reads {@code animations}[], then descends {@code models}[] (recursive). */
    private static void collectFrom(JsonObject obj, Function<String, String> resolver,
                                    List<CemAnim.Entry> out, Set<String> visiting) {
        // {@code visiting} tracks the live .jpm chain: a reference already on it is a cycle → reject.
        if (obj.has("model") && obj.get("model").isJsonPrimitive()) {
            // The referenced sub-model is descended before this object's own animations, so its
            // entries come first in write order.
            String ref = obj.get("model").getAsString();
            // add() returns false when the reference is already on the live chain, which means a
            // cycle. Two sibling references to one file are fine, because each is removed on the
            // way out.
            if (!visiting.add(ref)) {
                throw new IllegalArgumentException("Cyclic .jpm reference: " + ref);
            }
            // Caps nesting at 64 references; the 65th nested reference throws.
            if (visiting.size() > 64) {
                throw new IllegalArgumentException(".jpm reference depth exceeds 64 at: " + ref);
            }
            try {
                String m = resolver.apply(ref);
                // An unresolved reference is skipped silently. An unparseable sub-model throws and
                // aborts the whole .jem load.
                if (m != null) collectFrom(JsonParser.parseString(m).getAsJsonObject(), resolver, out, visiting);
            } finally {
                // Popped even on exceptions, so the chain set always mirrors the current descent.
                visiting.remove(ref);
            }
        }

        if (obj.has("animations") && obj.get("animations").isJsonArray()) {
            for (JsonElement animEl : obj.getAsJsonArray("animations")) {
                if (!animEl.isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> kv : animEl.getAsJsonObject().entrySet()) {
                    if (kv.getKey().startsWith("__")) continue; // CEM meta
                    // Objects and arrays are skipped; numeric and boolean values are kept in their
                    // string form.
                    if (!kv.getValue().isJsonPrimitive()) continue;
                    try {
                        out.add(new CemAnim.Entry(kv.getKey(), kv.getValue().getAsString()));
                    } catch (RuntimeException e) {
                        SmoothAnim.LOGGER.warn("[cem] skipped bad entry {}: {}", kv.getKey(), e.getMessage());
                    }
                }
            }
        }

        if (obj.has("models") && obj.get("models").isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray("models")) {
                // Child models come after this object's animations, giving a depth-first write
                // order.
                if (el.isJsonObject()) collectFrom(el.getAsJsonObject(), resolver, out, visiting);
            }
        }
    }
}

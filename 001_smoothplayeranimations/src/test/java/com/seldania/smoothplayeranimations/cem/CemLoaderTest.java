/*
 * Feeds .jem text and a map of .jpm file contents to CemLoader.loadJem, then evaluates the result
 * in an EvalContext. It checks how entries chain across models and which inputs throw which
 * exception.
 */
package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParseException;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Reading a player .jem: write order through .jpm sub-models, bad entries and bad files. */
class CemLoaderTest {
    @Test
    void entriesRunInWriteOrderThroughSubModelsAndBadEntriesAreSkipped() {
        // var.a comes from torso.jpm, var.b reads it, and var.c in a nested model reads var.b; the
        // __comment key, the list value and the unparsable sin( are the entries to be skipped.
        String jem = """
                {"models": [{"part": "body", "model": "torso.jpm",
                   "animations": [{"__comment": "meta", "var.b": "var.a + 1", "var.bad": "sin(", "list": [1]}],
                   "models": [{"model": "missing.jpm", "animations": [{"var.c": "var.b * 10"}]}]}]}
                """;
        // missing.jpm is absent from the map, yet its inline animations still load.
        CemAnim anim = CemLoader.loadJem(jem, Map.of("torso.jpm", "{\"animations\": [{\"var.a\": 1}]}"));
        EvalContext ctx = new EvalContext();
        anim.eval(ctx);
        // Traced: var.a is 1, var.b is 1 + 1 = 2, var.c is 2 * 10 = 20, which needs the
        // sub-model's entries to run before the parent's and the parent's before its child's.
        assertEquals(20f, ctx.get("var.c"));
        assertFalse(ctx.has("var.bad"));
        assertFalse(ctx.has("__comment"));
    }

    @Test
    void badFilesAreRejected() {
        // Truncated JSON and a malformed sub-model throw JsonParseException.
        assertThrows(JsonParseException.class, () -> CemLoader.loadJem("{\"models\": [", Map.of()));
        // A top-level array throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> CemLoader.loadJem("[1]", Map.of()));
        Map<String, String> cycle = Map.of("a.jpm", "{\"model\": \"b.jpm\"}", "b.jpm", "{\"model\": \"a.jpm\"}");
        // Two .jpm files naming each other throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CemLoader.loadJem("{\"model\": \"a.jpm\"}", cycle));
        assertThrows(JsonParseException.class,
                () -> CemLoader.loadJem("{\"model\": \"x.jpm\"}", Map.of("x.jpm", "{oops")));
    }
}

/*
 * Checks the built-in clip gate in two ways. First through a running game, where a pack supplies
 * walking_mit and an overriding punch.json. Then directly, by reloading the gate from a resource
 * manager and asking which ids it blocks and which _mit fallback it names. CEM animation is
 * switched off before the checks, and the last assertion shows that turning it back on unblocks
 * walking.
 */
package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;
import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.Test;

/** The gate's rules: with CEM off, built-in clips play only when a pack overrides them, else their _mit fallback. */
class BuiltinHxsGateTest {
    /** Pack: walking_mit, and an override of punch.json that also declares tool_hoe_swing. */
    private static final Path PACK = Path.of("src/test/resources/anims/gate").toAbsolutePath();
    private static final String NS = "smoothplayeranimations:";

    @Test
    void blockedBuiltinsFallBackOrStayOff() {
        Game game = new Game().run("pack " + PACK, "reload", "player steve 0 64 0");
        SmoothAnimConfig.get().procedural.cemAnimation = false;
        // Moving with velocity selects the walking clip; the pack does not override walking, so
        // the gate swaps in walking_mit.
        game.run("tick 3", "set steve move=0,1 velocity=0.2,0,0", "tick 5");
        assertEquals(NS + "walking_mit", game.layer("steve", "lower_body"));
        game.run("swing steve main", "tick");
        assertEquals(NS + "punch", game.layer("steve", "upper_body"));
        // Ten ticks let the punch end; the axe swing's built-in clip is neither overridden nor
        // backed by a _mit clip here, so upper_body stays empty.
        game.run("tick 10", "hold steve main iron_axe", "swing steve main", "tick");
        assertEquals("none", game.layer("steve", "upper_body"));
    }

    @Test
    void gateRules() {
        // The mod's own resources come first and the gate pack second, as a pack stacked over the
        // built-ins.
        BuiltinHxsGate.reload(new ResourceManager(List.of(new Pack(PackRepository.MOD_RESOURCES, null),
                new Pack("gate", PACK))));
        SmoothAnimConfig.get().procedural.cemAnimation = false;
        assertTrue(BuiltinHxsGate.blocked(SmoothAnim.id("walking")));
        assertFalse(BuiltinHxsGate.blocked(SmoothAnim.id("punch")));
        // An id declared in an overriding file counts as provided too.
        assertFalse(BuiltinHxsGate.blocked(SmoothAnim.id("tool_hoe_swing")));
        assertFalse(BuiltinHxsGate.blocked(SmoothAnim.id("idle")));
        assertFalse(BuiltinHxsGate.blocked(Identifier.fromNamespaceAndPath("other", "walking")));
        // running has a _mit counterpart by name, while punch has none, so mitFallback returns
        // null for it.
        assertEquals(SmoothAnim.id("running_mit"), BuiltinHxsGate.mitFallback(SmoothAnim.id("running")));
        assertNull(BuiltinHxsGate.mitFallback(SmoothAnim.id("punch")));
        SmoothAnimConfig.get().procedural.cemAnimation = true;
        assertFalse(BuiltinHxsGate.blocked(SmoothAnim.id("walking")));
    }
}

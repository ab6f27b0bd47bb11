package com.seldania.smoothplayeranimations.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.junit.jupiter.api.Test;

/** J22: the pack's head-mounted face geometry is submitted in head space with the player's skin. */
class FaceOverlayLayerTest {
    @Test
    void submitsFaceQuadWithSkinTexture() {
        // player.jem: head part "eyes", one box 4x1 at (-2, 0, -4.5) with a north face.
        Game game = new Game().run("pack src/test/resources/cem/jem_pack", "reload",
                "player steve 0 64 0", "set steve pitch=90", "tick 5", "frame");
        String out = game.output();
        assertTrue(out.contains("layer FaceOverlayLayer: 4 vertices"), out);
        List<SubmitNodeCollector.Submission> subs = game.host.lastSubmitted.submissions();
        assertEquals(1, subs.size());
        assertEquals("minecraft:textures/entity/player/wide/steve.png", subs.get(0).renderType().texture().toString());
        SubmitNodeCollector.Vertex v = subs.get(0).vertices().get(0);
        // Corner (x2, y1, z1) in blocks, lifted 0.06 px toward -Z, then turned with the head looking
        // down 90 degrees: (0.125, 0, -4.56/16) -> (0.125, 4.56/16, 0); uv (16, 8) of 64.
        assertEquals(0.125f, v.position.x, 1e-5f);
        assertEquals(4.56f / 16f, v.position.y, 1e-5f);
        assertEquals(0f, v.position.z, 1e-5f);
        assertEquals(0.25f, v.u, 1e-6f);
        assertEquals(0.125f, v.v, 1e-6f);
        assertEquals(1f, v.normal.y, 1e-5f);
    }
}

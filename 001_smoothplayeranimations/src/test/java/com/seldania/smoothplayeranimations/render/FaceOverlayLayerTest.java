package com.seldania.smoothplayeranimations.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.junit.jupiter.api.Test;

/** The pack's head-mounted face geometry is submitted in head space with the player's skin. */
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

        // A face pack's head entry with its geometry in a model file (brow.jpm: the same box) keeps
        // its own translate (0, -2, 0) and id, which the animation brow.tx = 1 moves by.
        game.run("pack src/test/resources/cem/face_model_pack", "reload", "tick 5", "frame");
        v = game.host.lastSubmitted.submissions().get(0).vertices().get(0);
        assertEquals(3f / 16f, v.position.x, 1e-5f);
        assertEquals(-2f / 16f, v.position.z, 1e-5f);
    }
}

package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import org.figuramc.figura.avatar.Avatar;
import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.permissions.Permissions;
import org.junit.jupiter.api.Test;

/** The face overlay is skipped while the player's Figura avatar hides the vanilla head (and may edit it). */
class FiguraCompatTest {
    @Test
    void avatarHidingTheHeadSkipsTheOverlay() {
        // cem/jem_pack: a head-mounted "eyes" box of 4 vertices.
        Game game = new Game("figura").run("pack src/test/resources/cem/jem_pack", "reload",
                "player steve 0 64 0", "tick 5", "frame");
        assertTrue(game.output().contains("layer FaceOverlayLayer: 4 vertices"));
        Avatar avatar = new Avatar();
        avatar.luaRuntime.vanilla_model.HEAD.visible = false;
        AvatarManager.setAvatar(game.host.player("steve"), avatar);
        game.run("frame");
        String out = game.output();
        assertTrue(out.contains("layer FaceOverlayLayer: 0 vertices"), out);
        // Without the permission to edit the vanilla model the head counts as shown.
        avatar.permissions.set(Permissions.VANILLA_MODEL_EDIT, 0);
        game.run("frame");
        assertTrue(game.output().contains("layer FaceOverlayLayer: 4 vertices"));
    }
}

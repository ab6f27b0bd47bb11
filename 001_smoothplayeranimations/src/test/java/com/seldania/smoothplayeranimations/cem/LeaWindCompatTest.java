package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.leawind.thirdperson.ThirdPerson;
import com.github.leawind.thirdperson.ThirdPersonStatus;
import com.seldania.smoothplayeranimations.Game;

import org.junit.jupiter.api.Test;

/** While LeaWind's third person owns the local player's yaw, CEM leaves that player's head yaw alone. */
class LeaWindCompatTest {
    @Test
    void cemHeadYawLeftAloneForTheLocalPlayer() {
        // compat/look_pack: player.jem turns the head by head_yaw on x and by 10 degrees on y.
        Game game = new Game("leawind_third_person").run("pack src/test/resources/compat/look_pack", "reload",
                "player steve 0 64 0", "player alex 2 64 0", "tick 5");
        game.host.player("steve").yHeadRot = 30;
        game.host.player("alex").yHeadRot = 30;
        game.run("tick", "frame");
        String out = game.output();
        assertTrue(out.substring(out.indexOf("frame steve:"), out.indexOf("frame alex:"))
                .contains("head pos(0.00 0.00 0.00) rot(30.0 10.0 0.0)"), out);

        ThirdPerson.available = true;
        ThirdPersonStatus.renderingInThirdPerson = true;
        game.run("tick", "frame");
        out = game.output();
        // The local player's head_yaw reads 0 and its head y rotation is not written; alex is not the local player.
        assertTrue(out.substring(out.indexOf("frame steve:"), out.indexOf("frame alex:"))
                .contains("head pos(0.00 0.00 0.00) rot(0.0 0.0 0.0)"), out);
        assertTrue(out.substring(out.indexOf("frame alex:")).contains("head pos(0.00 0.00 0.00) rot(30.0 10.0 0.0)"), out);
    }
}

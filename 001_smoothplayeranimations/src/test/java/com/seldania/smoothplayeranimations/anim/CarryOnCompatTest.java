package com.seldania.smoothplayeranimations.anim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldania.smoothplayeranimations.Game;

import org.junit.jupiter.api.Test;

import tschipp.carryon.Constants;
import tschipp.carryon.common.carry.CarryOnData;
import tschipp.carryon.common.carry.CarryOnDataManager;
import tschipp.carryon.common.scripting.CarryOnScript;

/** A Carry On carrier gets the carry arm pose on upper_body, shaped by what it carries and its script. */
class CarryOnCompatTest {
    @Test
    void carryingPosesTheArms() {
        Game game = new Game("carryon").run("player steve 0 64 0", "tick 5");
        CarryOnData carry = CarryOnDataManager.getCarryData(game.host.player("steve"));
        carry.type = CarryOnData.CarryType.BLOCK;
        game.run("tick 5", "frame");
        assertEquals("CarryOnHoldAnimation", game.layer("steve", "upper_body"));
        // A block: both arms raised by the stand width (1 rad), 0.05 rad apart.
        String out = game.output();
        assertTrue(out.contains("right_arm pos(0.00 0.00 0.00) rot(-57.3 0.0 -2.9)"), out);
        assertTrue(out.contains("left_arm pos(0.00 0.00 0.00) rot(-57.3 -0.0 2.9)"), out);

        // An entity 1.3 wide reaches 0.3 further and turns the arms by the capped 0.2; the script hides
        // the left arm and sets the right arm's z only.
        carry.type = CarryOnData.CarryType.ENTITY;
        carry.width = 1.3f;
        carry.activeScript = new CarryOnScript(new CarryOnScript.ScriptRender(false, true,
                new CarryOnScript.OptionalVec3(null, null, null), new CarryOnScript.OptionalVec3(null, null, 0.5)));
        game.run("tick", "frame");
        out = game.output();
        assertTrue(out.contains("right_arm pos(0.00 0.00 0.00) rot(-74.5 11.5 28.6)"), out);
        assertTrue(out.contains("left_arm pos(0.00 0.00 0.00) rot(0.0 0.0 0.0)"), out);

        // Carry On's own arm rendering off: the hold is released.
        Constants.CLIENT_CONFIG.renderArms = false;
        game.run("tick");
        assertEquals("none", game.layer("steve", "upper_body"));
    }
}

/*
 * Compiles expression strings with MolangParser.parse and evaluates them against an EvalContext.
 * The tests cover precedence, variables, nbt lookups, if chains and the built-in functions. They
 * also list the malformed inputs that parse must refuse with IllegalArgumentException.
 */
package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Molang as the CEM loaders compile it: grammar, built-in functions, malformed input. */
class MolangParserTest {
    /**
     * Parses and evaluates in one step, so a parse error surfaces as the exception.
     */
    private static float eval(String src, EvalContext ctx) {
        return MolangParser.parse(src).eval(ctx);
    }

    /**
     * Evaluates with a fresh context, so every variable reads unset.
     */
    private static float eval(String src) {
        return eval(src, new EvalContext());
    }

    @Test
    void operatorsPrecedenceVariablesAndBranches() {
        assertEquals(7f, eval("1 + 2 * 3"));
        assertEquals(9f, eval("(1 + 2) * 3"));
        // Subtraction and division group left to right: (10 - 4) - 3 = 3 and (8 / 2) / 2 = 2.
        assertEquals(3f, eval("10 - 4 - 3"));
        assertEquals(2f, eval("8 / 2 / 2"));
        assertEquals(6f, eval("-2 * -3"));
        // Division by zero yields 0, not infinity.
        assertEquals(0f, eval("7 / 0"));
        // Not gives 1 for 0 and 0 for 5, so 1 + 0 = 1.
        assertEquals(1f, eval("!0 + !5"));
        // Comparisons yield 1 or 0 and bind tighter than && and ||: (1 && 0) || 1 = 1.
        assertEquals(1f, eval("2 > 1 && 1 >= 2 || 3 == 3"));
        assertEquals(0f, eval("1 != 1 || 0 < -1"));
        assertEquals(1f, eval("1 <= 1 && 2 != 3"));
        // Blank input evaluates to 0.
        assertEquals(0f, eval("   "));
        assertEquals(3.14159265f, eval("pi"));
        EvalContext ctx = new EvalContext();
        ctx.set("var.a", 4f);
        ctx.set("nbt:abilities.flying", 1f);
        // An unset variable reads 0: 4 * 2 + 0 = 8.
        assertEquals(8f, eval("var.a * 2 + var.unset", ctx));
        // nbt(path, default) reads the context key prefixed nbt:, here 1, so 1 * 3 = 3.
        assertEquals(3f, eval("nbt(abilities.flying, 0) * 3", ctx));
        // if takes condition-value pairs and then a default; the first true condition, var.a == 4,
        // picks 2.
        assertEquals(2f, eval("if(0, 1, var.a == 4, 2, 3)", ctx));
        // An unset condition reads 0, so the default 5 is chosen.
        assertEquals(5f, eval("if(var.unset, 1, 5)", ctx));
    }

    @Test
    void builtInFunctions() {
        float pi = (float) Math.PI;
        assertEquals(1f, eval("sin(pi / 2)"), 1e-6f);
        assertEquals(-1f, eval("cos(pi)"), 1e-6f);
        assertEquals(1f, eval("sind(90) * cosd(0)"), 1e-6f);
        assertEquals(pi, eval("torad(180)"), 1e-6f);
        assertEquals(180f, eval("todeg(pi)"), 1e-3f);
        // 4 rad lies past pi and wraps to 4 - 2pi, about -2.28.
        assertEquals(4f - 2f * pi, eval("wraprad(4)"), 1e-6f);
        assertEquals(pi / 4f, eval("atan2(1, 1)"), 1e-6f);
        assertEquals(0.5f, eval("hermite_blend(0.5)"));
        assertEquals(4f, eval("sqrt(16)"));
        assertEquals(1024f, eval("pow(2, 10)"));
        assertEquals(3f, eval("abs(-3)"));
        assertEquals(-1f, eval("sign(-3)"));
        // round(2.5) goes up to 3, floor(-0.5) goes down to -1, and trunc(-1.7) cuts toward zero.
        assertEquals(3f, eval("round(2.5)"));
        assertEquals(-1f, eval("floor(-0.5)"));
        assertEquals(1f, eval("ceil(0.2)"));
        assertEquals(-1f, eval("trunc(-1.7)"));
        // frac(-1.25) is -1.25 - (-2) = 0.75, while fmod keeps the sign of the dividend: -5 mod 3
        // is -2.
        assertEquals(0.75f, eval("frac(-1.25)"));
        assertEquals(-2f, eval("fmod(-5, 3)"));
        assertEquals(2f, eval("min(2, 5)"));
        assertEquals(5f, eval("max(2, 5)"));
        assertEquals(2f, eval("clamp(5, 0, 2)"));
        assertEquals(0f, eval("clamp(-1, 0, 2)"));
        assertEquals(2.5f, eval("lerp(0, 10, 0.25)"));
        assertEquals(1f, eval("between(2, 1, 3)"));
        assertEquals(1f, eval("in(2, 1, 2)"));
        assertEquals(0f, eval("in(4, 1, 2)"));
        // Seeded: two calls with seed 7 must agree.
        float r = eval("random(7)");
        assertEquals(r, eval("random(7)"));
        assertTrue(r >= 0f && r < 1f, "random(seed) in [0, 1)");
    }

    @Test
    void malformedExpressionsAreRejected() {
        // In order: an unmatched closer, an unclosed paren, a dangling operator, an unknown
        // function, if with too few arguments, an unclosed nbt, a single = and an unknown symbol.
        for (String bad : new String[] {"1)", "(1 + 2", "1 +", "foo(1)", "if(1, 2)", "nbt(a", "1 = 2", "2 # 3"}) {
            assertThrows(IllegalArgumentException.class, () -> MolangParser.parse(bad), bad);
        }
    }
}

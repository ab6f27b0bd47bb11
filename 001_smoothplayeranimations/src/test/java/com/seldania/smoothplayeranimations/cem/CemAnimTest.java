/*
 * Builds one-entry CemAnim instances and checks the three classifiers on their targets and
 * expressions. It also checks applyRootLook, which writes root.rx and root.ry into a shared
 * EvalContext.
 */
package com.seldania.smoothplayeranimations.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How a compiled .jem is classed (body pack, face pack) and whether it reads the head angles itself. */
class CemAnimTest {
    /**
     * Wraps a single target and expression in a CemAnim.
     */
    private static CemAnim of(String target, String expr) {
        return CemAnim.of(List.of(new CemAnim.Entry(target, expr)));
    }

    @Test
    void bodyFaceAndHeadLookRules() {
        assertTrue(of("left_leg2.rx", "0").drivesLocomotion());
        assertFalse(of("body.rx", "0").drivesLocomotion());
        assertTrue(of("var.JEface_blink", "0").drivesFace());
        assertTrue(of("left_eyebrow.ty", "0").drivesFace());
        // A face target next to an arm target is not counted as a face pack.
        assertFalse(CemAnim.of(List.of(new CemAnim.Entry("pupil.tx", "0"),
                new CemAnim.Entry("right_arm.rx", "0"))).drivesFace());

        assertTrue(of("head.rx", "torad(head_pitch)").bakesLookFromHeadAngles());
        assertTrue(of("head.ry", "var.head_yaw*2").bakesLookFromHeadAngles());
        // Names that merely contain head_yaw do not count as reading it.
        assertFalse(of("head.ry", "my_head_yaw + head_yaw2").bakesLookFromHeadAngles());

        EvalContext ctx = new EvalContext();
        // With the last flag false, pitch 0.3 goes negated into root.rx and yaw 1.2 unchanged into
        // root.ry; with it true, root.ry is 0.
        of("body.rx", "0").applyRootLook(ctx, 0.3f, 1.2f, false);
        assertEquals(-0.3f, ctx.get("root.rx"));
        assertEquals(1.2f, ctx.get("root.ry"));
        of("body.rx", "0").applyRootLook(ctx, 0.3f, 1.2f, true);
        assertEquals(0f, ctx.get("root.ry"));
        // An animation that reads head_pitch itself gets 0 in root.rx.
        of("head.rx", "head_pitch").applyRootLook(ctx, 0.3f, 1.2f, false);
        assertEquals(0f, ctx.get("root.rx"));
    }
}

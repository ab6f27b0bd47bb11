package com.seldania.smoothplayeranimations.cem;

import java.util.ArrayList;
import java.util.List;

/**
 * A compiled CEM player animation: a flat list of {@code target = expr}
 * assignments produced by {@link CemLoader} from a JEM + its JPM include
 * tree. Each entry's expression is compiled once ({@link MolangParser}) and
 * evaluated every frame against the {@link EvalContext}.
 *
 * <p>Targets are bare part-paths (e.g. {@code head.rx}, {@code right_arm.ry})
 * plus {@code var.NAME} bindings (e.g. the {@code var.JEface_*} facial
 * channel). Assignments are evaluated in list order in a single pass, so a
 * later entry sees the values earlier entries wrote this frame.
 */
public final class CemAnim {

    /** One compiled {@code target = expr} assignment. */
    public static final class Entry {
        final String target;
        final MolangExpr expr;
        public Entry(String target, String expression) {
            this.target = target;
            this.expr = MolangParser.parse(expression);
        }
        Entry(String target, MolangExpr expr) {
            this.target = target;
            this.expr = expr;
        }
    }

    private final List<Entry> entries;

    private CemAnim(List<Entry> entries) {
        this.entries = entries;
    }

    /**
     * Copies the caller's list, so later changes to it cannot alter which entries run or in what
     * order.
     */
    public static CemAnim of(List<Entry> entries) {
        return new CemAnim(new ArrayList<>(entries));
    }

    /** Evaluates every assignment in order against {@code ctx}; non-finite results are written as 0. */
    public void eval(EvalContext ctx) {
        for (Entry e : entries) {
            float v = e.expr.eval(ctx);
            // NaN or infinity (for example from a division by zero) is written as 0, so it never
            // reaches a bone transform or a later entry that reads this target.
            ctx.set(e.target, Float.isFinite(v) ? v : 0f);
        }
    }

    /**
     * True if this pack touches the legs/arms — i.e. it's a body/locomotion
     * pack rather than a pure face pack.
     */
    public boolean drivesLocomotion() {
        for (Entry e : entries) {
            String t = e.target;
            // Prefix match, so any target beginning with a limb name counts, and one such target
            // is enough.
            if (t.startsWith("right_leg") || t.startsWith("left_leg")
                    || t.startsWith("right_arm") || t.startsWith("left_arm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if this pack poses facial parts (pupils/eyelids/blinks/brows or the
     * {@code var.JEface_} channel) but drives no limbs.
     */
    public boolean drivesFace() {
        // Limbs are checked first: a pack that poses both limbs and facial parts is a body pack,
        // never face-only.
        if (drivesLocomotion()) {
            return false; // a full body pack, not face-only
        }
        for (Entry e : entries) {
            String t = e.target;
            // Both casings of the var prefix are accepted; the part-name checks below are
            // case-sensitive substrings.
            if (t.startsWith("var.JEface_") || t.startsWith("var.jeface_")) {
                return true;
            }
            if (t.contains("pupil") || t.contains("eyelid") || t.contains("blink")
                    || t.contains("brow") || t.contains("eye_white") || t.contains("eyelash")) {
                return true;
            }
        }
        return false;
    }
}

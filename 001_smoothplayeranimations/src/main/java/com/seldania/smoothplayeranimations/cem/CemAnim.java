package com.seldania.smoothplayeranimations.cem;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiled CEM animation entries. {@link #bakesLookFromHeadAngles()} is true when any entry
 * reads {@code head_yaw}/{@code head_pitch}; {@link #applyRootLook} then leaves
 * {@code root.rx}/{@code root.ry} at 0 so the look is not applied twice.
 */
public final class CemAnim {

    /** One CEM animation entry. {@code expression} source is retained for the head-angle scan. */
    public static final class Entry {
        final String target;
        final String expression;
        final MolangExpr expr;

        public Entry(String target, String expression) {
            this.target = target;
            this.expression = expression;
            // Parsing happens here, so a bad expression throws from the constructor; the loader
            // catches that and drops just this entry.
            this.expr = MolangParser.parse(expression);
        }

        // Programmatic entry: already-built MolangExpr, empty expression source.
        Entry(String target, MolangExpr expr) {
            this.target = target;
            // An empty source never matches a head-angle identifier, so programmatic entries never
            // set the baked-look flag.
            this.expression = "";
            this.expr = expr;
        }
    }

    private final List<Entry> entries;
    private final boolean bakesLookFromHeadAngles;

    private CemAnim(List<Entry> entries, boolean bakesLookFromHeadAngles) {
        this.entries = entries;
        this.bakesLookFromHeadAngles = bakesLookFromHeadAngles;
    }

    /**
     * builds {@link CemAnim} from a copy of {@code entries} and decides {@code bakesLookFromHeadAngles}.
     */
    public static CemAnim of(List<Entry> entries) {
        // Copied so later edits to the caller's list cannot change the eval order or invalidate
        // the flag computed below.
        List<Entry> snapshot = new ArrayList<>(entries);
        boolean bakes = false;
        for (Entry e : snapshot) {
            if (e.expression == null) continue;
            if (usesHeadAngleIdent(e.expression)) { bakes = true; break; }
        }
        return new CemAnim(snapshot, bakes);
    }

    public boolean bakesLookFromHeadAngles() {
        return bakesLookFromHeadAngles;
    }

    /**
     * 注入 {@code root.rx/ry} 根 look。{@code rx} = -pitch，{@code ry} = yaw；
     * 表达式自读 head 角度时两者都为 0，{@code ryOwnedExternally=true} 时 {@code ry} 为 0。
     */
    public void applyRootLook(
            EvalContext ctx, float pitchRad, float yawRad, boolean ryOwnedExternally) {
        // Example: pitch 0.3 rad gives root.rx = -0.3 and yaw 1.2 rad gives root.ry = 1.2. When
        // the expressions read head angles themselves, both are 0.
        ctx.set("root.rx", bakesLookFromHeadAngles ? 0f : -pitchRad);
        ctx.set("root.ry", (bakesLookFromHeadAngles || ryOwnedExternally) ? 0f : yawRad);
    }

    /**
     * true iff {@code expr} contains a {@code head_yaw}/{@code head_pitch} identifier. Drives the
     * {@link #bakesLookFromHeadAngles} flag.
     */
    private static boolean usesHeadAngleIdent(String expr) {
        return containsIdent(expr, "head_yaw") || containsIdent(expr, "head_pitch");
    }

    private static boolean containsIdent(String s, String id) {
        // Whole-word match: "my_head_yaw" and "head_yaw2" do not count, but "var.head_yaw" and
        // "head_yaw*2" do, because '.' and '*' are not identifier characters.
        for (int i = 0; (i = s.indexOf(id, i)) >= 0; i += id.length()) {
            // Char 0 stands for the string edge and is never an identifier character.
            char before = i > 0 ? s.charAt(i - 1) : 0;
            int end = i + id.length();
            char after = end < s.length() ? s.charAt(end) : 0;
            if (!isIdentChar(before) && !isIdentChar(after)) return true;
        }
        return false;
    }

    private static boolean isIdentChar(char c) {
        return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * Apply entries in list order (the CEM's original write order), so later entries read the
     * vars that earlier ones assigned. Non-finite results are written as 0.
     */
    public void eval(EvalContext ctx) {
        for (Entry e : entries) {
            float v = e.expr.eval(ctx);
            // NaN or infinite results become 0 so later entries that read this target never see a
            // non-finite value.
            ctx.set(e.target, Float.isFinite(v) ? v : 0f);
        }
    }

    /**
     * {@code true} iff an entry targets body or locomotion (any of
     * {@code right_leg/left_leg/right_arm/left_arm}.*).
     */
    public boolean drivesLocomotion() {
        for (Entry e : entries) {
            String t = e.target;
            // Prefix match, so sub-bone targets such as "right_leg_lower.rx" also count as
            // locomotion.
            if (t.startsWith("right_leg") || t.startsWith("left_leg")
                    || t.startsWith("right_arm") || t.startsWith("left_arm")) return true;
        }
        return false;
    }

    /**
     * {@code true} iff the CEM drives the FACE (a {@code var.JEface_*} / {@code var.jeface_*} target, or a
     * {@code pupil/eyelid/blink/brow/eye_white/eyelash} bone) and drives no locomotion.
     */
    public boolean drivesFace() {
        // Any limb-driving pack is never treated as a face pack, even if it also has face bones.
        if (drivesLocomotion()) return false;
        for (Entry e : entries) {
            String t = e.target;
            if (t.startsWith("var.JEface_") || t.startsWith("var.jeface_")) return true;
            // Substring match, so names like "eyebrow" or "left_eyelid" qualify.
            if (t.contains("pupil") || t.contains("eyelid") || t.contains("blink")
                    || t.contains("brow") || t.contains("eye_white") || t.contains("eyelash")) return true;
        }
        return false;
    }
}

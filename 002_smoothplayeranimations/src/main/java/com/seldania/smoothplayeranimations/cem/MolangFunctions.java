/*
 * Evaluates the built-in numeric functions that compiled MoLang calls use. MolangParser checks a
 * name with isFunction when it compiles a call and rejects names that fail. The compiled call then
 * passes freshly evaluated argument values to apply on every evaluation. A name added to one
 * switch therefore needs a matching arm in the other, or apply throws at evaluation time.
 */
package com.seldania.smoothplayeranimations.cem;

/**
 * MoLang built-in functions.
 *
 * <p>Anything outside this set raises {@link IllegalArgumentException}
 * at parse time.
 */
public final class MolangFunctions {

    private MolangFunctions() {}

    /**
     * This is only the parse-time gate; "if" is absent because the parser handles it before
     * consulting this list.
     */
    public static boolean isFunction(String name) {
        return switch (name) {
            case "sin", "cos", "tan", "torad", "todeg", "wraprad", "sind", "cosd", "tand", "hermite_blend", "sqrt", "exp", "log",
                    "log10", "abs", "round", "floor", "ceil", "trunc", "frac", "sign", "signum",
                    "min", "max", "pow", "clamp", "lerp", "fmod", "atan", "atan2", "asin", "acos", "between", "in", "random", "nbt" -> true;
            default -> false;
        };
    }

    /**
     * Reads args by index without checking the length, so a call with too few arguments throws
     * ArrayIndexOutOfBoundsException when evaluated, not when parsed; extra arguments are ignored
     * except by in and random.
     */
    public static float apply(String name, float[] args) {
        return switch (name) {
            case "sin" -> (float) Math.sin(args[0]);
            case "sind" -> (float) Math.sin(Math.toRadians(args[0]));
            case "cosd" -> (float) Math.cos(Math.toRadians(args[0]));
            case "tand" -> (float) Math.tan(Math.toRadians(args[0]));
            // Computes 3t² − 2t³ with no clamping: t = 0.5 gives 0.75 − 0.25 = 0.5, while t = 2
            // gives 12 − 16 = −4.
            case "hermite_blend" -> 3.0f * args[0] * args[0] - 2.0f * args[0] * args[0] * args[0];
            case "cos" -> (float) Math.cos(args[0]);
            case "tan" -> (float) Math.tan(args[0]);
            case "atan" -> (float) Math.atan(args[0]);
            case "atan2" -> (float) Math.atan2(args[0], args[1]);
            case "asin" -> (float) Math.asin(args[0]);
            case "acos" -> (float) Math.acos(args[0]);
            case "torad" -> (float) Math.toRadians(args[0]);
            case "todeg" -> (float) Math.toDegrees(args[0]);
            case "wraprad" -> wrapRad(args[0]);
            case "sqrt" -> (float) Math.sqrt(args[0]);
            case "exp" -> (float) Math.exp(args[0]);
            case "log" -> (float) Math.log(args[0]);
            case "log10" -> (float) Math.log10(args[0]);
            case "abs" -> Math.abs(args[0]);
            // Math.round on a float returns an int, widened back to float; halves round up, so
            // round(-2.5) is -2.
            case "round" -> Math.round(args[0]);
            case "floor" -> (float) Math.floor(args[0]);
            case "ceil" -> (float) Math.ceil(args[0]);
            // The cast to long drops the fraction toward zero (trunc(-2.7) = -2) and saturates
            // outside long range before widening back to float.
            case "trunc" -> (long) args[0];
            // Uses floor, so negative input still yields a non-negative fraction: frac(-2.25) =
            // -2.25 − (−3) = 0.75.
            case "frac" -> args[0] - (float) Math.floor(args[0]);
            case "sign", "signum" -> Math.signum(args[0]);
            case "min" -> Math.min(args[0], args[1]);
            case "max" -> Math.max(args[0], args[1]);
            // Java % keeps the dividend's sign: fmod(-7, 3) is -1, not 2.
            case "fmod" -> args[0] % args[1];
            case "pow" -> (float) Math.pow(args[0], args[1]);
            case "lerp" -> args[0] + (args[1] - args[0]) * args[2];
            // The lower bound is tested first, so clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives
            // 0.
            case "clamp" -> args[0] < args[1] ? args[1] : (args[0] > args[2] ? args[2] : args[0]);
            case "between" -> (args[0] >= args[1] && args[0] <= args[2]) ? 1.0f : 0.0f;
            case "in" -> in(args) ? 1.0f : 0.0f;
            case "random" -> random(args);
            // nbt(...) is intercepted at parse time (it takes raw tokens, not
            // numeric args) and compiles to a dynamic-variable lookup, so this
            // arm is unreachable.
            case "nbt" -> 0f;
            default -> throw new IllegalArgumentException("Unknown function: " + name);
        };
    }

    /**
     * The % keeps the remainder inside (−2π, 2π), so one shift of 2π is enough: wrapRad(4) = 4 −
     * 6.2832 = −2.2832.
     */
    private static float wrapRad(float r) {
        float twoPi = (float) (Math.PI * 2.0);
        r = r % twoPi;
        if (r > Math.PI) r -= twoPi;
        if (r < -Math.PI) r += twoPi;
        return r;
    }

    /**
     * Compares args[0] with every later argument using float ==; with a single argument the loop
     * never runs and the result is false.
     */
    private static boolean in(float[] args) {
        for (int i = 1; i < args.length; i++) {
            if (args[0] == args[i]) return true;
        }
        return false;
    }

    /**
     * No arguments gives a uniform value in [0, 1), one gives a hashed seed, and two or more give
     * a uniform value between the first two, ignoring the rest.
     */
    private static float random(float[] args) {
        if (args.length == 0) {
            return (float) Math.random();
        }
        if (args.length == 1) {
            // Seeded: deterministic per value. Same seed always produces the
            // same output so a fixed seed yields a stable "random" pick.
            int h = Float.floatToIntBits(args[0]);
            h ^= (h >>> 16);
            h *= 0x45d9f3b;
            h ^= (h >>> 16);
            // The top 24 mixed bits divided by 2^24 land in [0, 1) and fit a float's mantissa
            // exactly.
            return (h >>> 8) / (float) (1 << 24);
        }
        float lo = args[0];
        float hi = args[1];
        return (float) (lo + Math.random() * (hi - lo));
    }
}

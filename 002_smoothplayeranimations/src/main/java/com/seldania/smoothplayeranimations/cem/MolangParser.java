/*
 * Compiles a MoLang source string into a tree of MolangExpr lambdas by recursive descent. Each
 * precedence level, from logicalOr down to primary, calls the next tighter level for its operands
 * and folds repeated operators left-associatively. All methods share one cursor, pos, which each
 * method moves past the whitespace and text it consumes. Nothing is computed during parsing: the
 * returned lambda reads variables from the context each time eval runs, and logical and comparison
 * operators yield 1 or 0.
 */
package com.seldania.smoothplayeranimations.cem;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser for MoLang expressions.
 *
 * <p>Grammar:
 * <pre>
 *   expr        := or
 *   or          := and ('||' and)*
 *   and         := eq ('&&' eq)*
 *   eq          := cmp (('==' | '!=') cmp)*
 *   cmp         := add (('>=' | '<=' | '>' | '<') add)*
 *   add         := mul (('+' | '-') mul)*
 *   mul         := unary (('*' | '/') unary)*
 *   unary       := ('+' | '-' | '!') unary | primary
 *   primary     := number | identifier ('(' args ')')? | '(' expr ')'
 *   args        := expr (',' expr)*
 * </pre>
 *
 * <p>Identifier with no parentheses becomes a context lookup. Function names
 * are checked against {@link MolangFunctions} at parse time; unknown function
 * names raise {@link IllegalArgumentException}.
 */
public final class MolangParser {

    private final String input;
    private int pos;

    /**
     * Null or blank input compiles to a constant 0 instead of failing. Any non-whitespace left
     * after the top-level expression is rejected, so "1 2" throws rather than returning 1.
     */
    public static MolangExpr parse(String src) {
        if (src == null || src.isBlank()) {
            return ctx -> 0f;
        }
        MolangParser p = new MolangParser(src);
        MolangExpr e = p.expr();
        p.skipWs();
        if (p.pos < p.input.length()) {
            throw new IllegalArgumentException("Unexpected trailing input at " + p.pos + " in: " + src);
        }
        return e;
    }

    private MolangParser(String src) {
        this.input = src;
        this.pos = 0;
    }

    private MolangExpr expr() {
        return logicalOr();
    }

    private MolangExpr logicalOr() {
        MolangExpr left = logicalAnd();
        // Java || short-circuits, so the right side is not evaluated once the left is nonzero; any
        // value other than exactly 0 counts as true.
        while (match("||")) {
            MolangExpr right = logicalAnd();
            // Copies left into an effectively final local so the lambda captures this pass's
            // operand, not the variable reassigned on the next pass.
            MolangExpr leftExpr = left;
            left = ctx -> (leftExpr.eval(ctx) != 0f || right.eval(ctx) != 0f) ? 1f : 0f;
        }
        return left;
    }

    private MolangExpr logicalAnd() {
        MolangExpr left = equality();
        while (match("&&")) {
            MolangExpr right = equality();
            MolangExpr leftExpr = left;
            left = ctx -> (leftExpr.eval(ctx) != 0f && right.eval(ctx) != 0f) ? 1f : 0f;
        }
        return left;
    }

    private MolangExpr equality() {
        MolangExpr left = comparison();
        while (true) {
            if (match("==")) {
                MolangExpr right = comparison();
                left = cmp("==", left, right);
            } else if (match("!=")) {
                MolangExpr right = comparison();
                left = cmp("!=", left, right);
            } else {
                break;
            }
        }
        return left;
    }

    private MolangExpr comparison() {
        MolangExpr left = additive();
        while (true) {
            // The two-character operators must be tried before > and <; otherwise "a >= b" would
            // match '>' and leave "= b", which primary rejects.
            if (match(">=")) {
                MolangExpr right = additive();
                left = cmp(">=", left, right);
            } else if (match("<=")) {
                MolangExpr right = additive();
                left = cmp("<=", left, right);
            } else if (match(">")) {
                MolangExpr right = additive();
                left = cmp(">", left, right);
            } else if (match("<")) {
                MolangExpr right = additive();
                left = cmp("<", left, right);
            } else {
                break;
            }
        }
        return left;
    }

    private MolangExpr additive() {
        MolangExpr left = multiplicative();
        while (true) {
            char op = peekOp('+', '-');
            if (op == 0) break;
            // peekOp only looks at the character, so the operator is consumed here; "8 - 3 - 2"
            // folds to (8 − 3) − 2 = 3.
            pos++;
            MolangExpr right = multiplicative();
            left = binary(op, left, right);
        }
        return left;
    }

    private MolangExpr multiplicative() {
        MolangExpr left = unary();
        while (true) {
            char op = peekOp('*', '/');
            if (op == 0) break;
            pos++;
            MolangExpr right = unary();
            left = binary(op, left, right);
        }
        return left;
    }

    /**
     * Prefix operators recurse, so "--2" is 2 and "!!x" turns x into 0 or 1; they bind tighter
     * than *, so "-2*3" is (−2)·3.
     */
    private MolangExpr unary() {
        skipWs();
        if (peek() == '+') {
            pos++;
            return unary();
        }
        if (peek() == '-') {
            pos++;
            MolangExpr e = unary();
            return ctx -> -e.eval(ctx);
        }
        if (peek() == '!') {
            pos++;
            MolangExpr e = unary();
            return ctx -> (e.eval(ctx) == 0f) ? 1f : 0f;
        }
        return primary();
    }

    /**
     * All comparisons are on floats; with a NaN operand every case yields 0 except !=, which
     * yields 1.
     */
    private static MolangExpr cmp(String op, MolangExpr l, MolangExpr r) {
        return switch (op) {
            case ">" -> ctx -> l.eval(ctx) > r.eval(ctx) ? 1f : 0f;
            case "<" -> ctx -> l.eval(ctx) < r.eval(ctx) ? 1f : 0f;
            case ">=" -> ctx -> l.eval(ctx) >= r.eval(ctx) ? 1f : 0f;
            case "<=" -> ctx -> l.eval(ctx) <= r.eval(ctx) ? 1f : 0f;
            case "==" -> ctx -> l.eval(ctx) == r.eval(ctx) ? 1f : 0f;
            case "!=" -> ctx -> l.eval(ctx) != r.eval(ctx) ? 1f : 0f;
            default -> throw new IllegalStateException("bad cmp " + op);
        };
    }

    // Reads the argument text up to the next ',' or ')' and trims it.
    // Does NOT consume the terminator. Used for nbt(path) / nbt(path, default).
    private String readRawToken() {
        // Nested parentheses are not tracked, so the token ends at the first ',' or ')': "nbt(a.b,
        // 1)" yields "a.b".
        skipWs();
        int start = pos;
        while (pos < input.length()) {
            char c = input.charAt(pos);
            if (c == ',' || c == ')') break;
            pos++;
        }
        return input.substring(start, pos).trim();
    }

    // Consumes through the matching ')' of an already-open call, handling nesting.
    private void consumeToMatchingParen() {
        // Depth starts at 1 because expect already consumed the opening '('; for ", f(1)) + 2"
        // depth goes 1→2→1→0 and pos stops just after the outer ')'.
        int depth = 1;
        while (pos < input.length() && depth > 0) {
            char c = input.charAt(pos++);
            if (c == '(') depth++;
            else if (c == ')') depth--;
        }
        if (depth != 0) {
            throw new IllegalArgumentException("Unbalanced nbt(...) in: " + input);
        }
    }

    private boolean match(String s) {
        skipWs();
        // No word-boundary check is made; regionMatches returns false near the end of input
        // instead of throwing.
        if (input.regionMatches(pos, s, 0, s.length())) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private MolangExpr primary() {
        skipWs();
        char c = peek();
        if (c == '(') {
            pos++;
            MolangExpr e = expr();
            skipWs();
            expect(')');
            return e;
        }
        // A leading '.' starts a number, so ".5" parses as 0.5.
        if (isDigit(c) || c == '.') {
            return number();
        }
        if (isIdentStart(c)) {
            return identifierOrCall();
        }
        // Also reached at end of input, where peek returns the char 0, as in "1 +".
        throw new IllegalArgumentException("Unexpected char '" + c + "' at " + pos + " in: " + input);
    }

    private MolangExpr identifierOrCall() {
        int start = pos;
        // '.' counts as an identifier character, so "a.b" is read as one variable name.
        while (pos < input.length() && isIdentPart(input.charAt(pos))) {
            pos++;
        }
        String name = input.substring(start, pos);
        skipWs();
        if (peek() == '(') {
            return call(name);
        }
        // pi is a constant only when not followed by '('; any other bare identifier becomes a
        // context lookup by its full name at evaluation time.
        if (name.equals("pi")) {
            return ctx -> 3.14159265f;
        }
        return ctx -> ctx.get(name);
    }

    private MolangExpr call(String name) {
        // nbt(path) / nbt(path, default): raw-token form, parsed before the
        // generic expression-argument loop; only the path is used, the rest
        // of the argument list is skipped.
        if (name.equals("nbt")) {
            skipWs();
            expect('(');
            String path = readRawToken();
            consumeToMatchingParen();
            // The prefix cannot collide with plain identifiers, because isIdentPart never accepts
            // ':'.
            final String key = "nbt:" + path;
            return ctx -> ctx.get(key);
        }
        expect('(');
        List<MolangExpr> args = new ArrayList<>();
        skipWs();
        // Empty parentheses give an empty argument list, as in random().
        if (peek() != ')') {
            args.add(expr());
            skipWs();
            while (peek() == ',') {
                pos++;
                args.add(expr());
                skipWs();
            }
        }
        expect(')');

        // "if" is checked before the function table, since isFunction does not list it.
        if (name.equals("if")) {
            return ifCall(args);
        }

        if (!MolangFunctions.isFunction(name)) {
            throw new IllegalArgumentException("Unknown function '" + name + "' in: " + input);
        }
        MolangExpr[] argv = args.toArray(new MolangExpr[0]);
        // Every argument is evaluated eagerly on each call, unlike if, whose branches are
        // evaluated only as needed.
        return ctx -> {
            float[] vals = new float[argv.length];
            for (int i = 0; i < argv.length; i++) {
                vals[i] = argv[i].eval(ctx);
            }
            return MolangFunctions.apply(name, vals);
        };
    }

    private MolangExpr ifCall(List<MolangExpr> args) {
        // Arguments form condition/value pairs plus a final else value, such as if(c1, v1, c2, v2,
        // e).
        if (args.size() < 3 || args.size() % 2 == 0) {
            throw new IllegalArgumentException("if() needs odd >=3 args (cond,then,...,else) in: " + input);
        }
        MolangExpr[] exprs = args.toArray(new MolangExpr[0]);
        return ctx -> {
            // Conditions are tested in order and the first nonzero one returns its value: if(0, 1,
            // 1, 2, 3) gives 2 without evaluating 3.
            for (int i = 0; i + 1 < exprs.length; i += 2) {
                if (exprs[i].eval(ctx) != 0f) {
                    return exprs[i + 1].eval(ctx);
                }
            }
            return exprs[exprs.length - 1].eval(ctx);
        };
    }

    private MolangExpr number() {
        int start = pos;
        // Digits and dots are taken greedily, so "1.2.3" makes parseFloat throw
        // NumberFormatException (an IllegalArgumentException); no sign or exponent is read here.
        while (pos < input.length() && (isDigit(input.charAt(pos)) || input.charAt(pos) == '.')) {
            pos++;
        }
        float v = Float.parseFloat(input.substring(start, pos));
        return ctx -> v;
    }

    private static MolangExpr binary(char op, MolangExpr l, MolangExpr r) {
        return switch (op) {
            case '+' -> ctx -> l.eval(ctx) + r.eval(ctx);
            case '-' -> ctx -> l.eval(ctx) - r.eval(ctx);
            case '*' -> ctx -> l.eval(ctx) * r.eval(ctx);
            case '/' -> ctx -> {
                float d = r.eval(ctx);
                // A zero divisor yields 0 instead of infinity or NaN; the divisor is evaluated
                // first, and then the left operand is skipped.
                return d == 0f ? 0f : l.eval(ctx) / d;
            };
            default -> throw new IllegalStateException("bad op " + op);
        };
    }

    private char peekOp(char a, char b) {
        skipWs();
        char c = peek();
        // Returns char 0 to mean "no operator here" and leaves pos on the operator.
        return (c == a || c == b) ? c : 0;
    }

    private void skipWs() {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) pos++;
    }

    private char peek() {
        // Returning 0 at end of input lets callers peek without bounds checks, since 0 matches no
        // token.
        return pos < input.length() ? input.charAt(pos) : 0;
    }

    private void expect(char c) {
        if (peek() != c) {
            throw new IllegalArgumentException("Expected '" + c + "' at " + pos + " in: " + input);
        }
        pos++;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    }

    private static boolean isIdentPart(char c) {
        return isIdentStart(c) || isDigit(c) || c == '.';
    }
}

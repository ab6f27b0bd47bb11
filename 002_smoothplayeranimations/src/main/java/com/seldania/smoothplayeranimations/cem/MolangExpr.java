package com.seldania.smoothplayeranimations.cem;

/**
 * Molang 表达式的运行时节点（解析一次即可重用，每 tick 仅求值）。
 */
public interface MolangExpr {
    /**
     * Results may be NaN or infinite. HybridRig stores those as 0.
     */
    float eval(EvalContext ctx);
}

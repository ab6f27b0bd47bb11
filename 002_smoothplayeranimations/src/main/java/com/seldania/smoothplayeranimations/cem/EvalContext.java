package com.seldania.smoothplayeranimations.cem;

import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;

/**
 * Per-entity variable store for expression evaluation. Backed by a single flat
 * {@link Object2FloatOpenHashMap} so float values are stored without boxing.
 */
public final class EvalContext {
    /**
     * Flat map keyed by full variable names such as "{id}.tx".
     */
    private final Object2FloatOpenHashMap<String> vars = new Object2FloatOpenHashMap<>();
    {
        vars.defaultReturnValue(0f);  /* unknown variable reads as 0.0 */
    }
    /** Look up a variable; returns {@code 0.0f} for unknown names. Use {@link #has} to tell
     *  known from unknown names. */
    public float get(String name) { return vars.getFloat(name); }
    /**
     * Rebinding overwrites; has() stays true even for a stored 0 until clear().
     */
    public void set(String name, float value) { vars.put(name, value); }
    /** True when {@code name} was explicitly bound. */
    public boolean has(String name) { return vars.containsKey(name); }
    /**
     * After this every name reads 0 and has() is false.
     */
    public void clear() { vars.clear(); }
}

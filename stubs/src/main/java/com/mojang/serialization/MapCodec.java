// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.MapCodec (not the real class): only the
// unit codec, which always gives the one value it holds.
package com.mojang.serialization;

public final class MapCodec<A> {
    private final A value;

    private MapCodec(A value) {
        this.value = value;
    }

    public static <A> MapCodec<A> unit(A value) { return new MapCodec<>(value); }

    /** What decoding gives: the held value. */
    public A value() { return value; }
}

package com.seldania.smoothplayeranimations.cem;

/** Owner-aware composition for head look axes. */
public final class HeadLookComposition {
    private HeadLookComposition() { }

    /** The incoming value when another pipeline owns the head channel, else authored plus live look. */
    public static float axis(boolean ownedExternally, float incoming, float authored, float liveLook) {
        // For example, authored 0.2 + live 0.5 gives 0.7; when owned externally, incoming passes
        // through unchanged.
        return ownedExternally ? incoming : authored + liveLook;
    }
}

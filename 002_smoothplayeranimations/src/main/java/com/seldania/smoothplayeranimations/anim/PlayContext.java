package com.seldania.smoothplayeranimations.anim;

import net.minecraft.resources.Identifier;

/**
 * Immutable snapshot of what is being played.
 *
 * @param clip              the playing animation's id; null = nothing playing.
 * @param mask              explicit part mask; null = no mask.
 * @param positionFromBelow held-position flag for masked plays.
 */
public record PlayContext(Identifier clip, String mask, boolean positionFromBelow) {

    /** No play. */
    public static PlayContext clear() {
        // All fields are empty: no clip, no mask, and positionFromBelow false.
        return new PlayContext(null, null, false);
    }

    /** A full-body play — no part mask. */
    public static PlayContext fullBody(Identifier clip) {
        // positionFromBelow is false because it only applies to masked plays.
        return new PlayContext(clip, null, false);
    }

    /** A part-masked play. */
    public static PlayContext masked(Identifier clip, String mask, boolean positionFromBelow) {
        // Nothing is validated; a null mask gives the same value as fullBody with this flag.
        return new PlayContext(clip, mask, positionFromBelow);
    }
}

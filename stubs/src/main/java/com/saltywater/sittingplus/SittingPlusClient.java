// Stand-in for Sitting+'s com.saltywater.sittingplus.SittingPlusClient (not the real one): the local player's sit animation layer.
package com.saltywater.sittingplus;

import dev.kosmx.playerAnim.api.layered.ModifierLayer;

public final class SittingPlusClient {
    /** The local player's sit layer; active while it plays a sit animation (a session or test sets it). */
    public static ModifierLayer sitAnimationPlayer = new ModifierLayer();
}

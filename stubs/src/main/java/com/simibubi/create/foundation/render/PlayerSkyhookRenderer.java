// Stand-in for Create's com.simibubi.create.foundation.render.PlayerSkyhookRenderer (not the real one): who hangs from a skyhook.
package com.simibubi.create.foundation.render;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PlayerSkyhookRenderer {
    /** UUIDs of the players now hanging from a skyhook; a session or test adds and removes them. */
    public static final Set<UUID> hangingPlayers = new HashSet<>();
}

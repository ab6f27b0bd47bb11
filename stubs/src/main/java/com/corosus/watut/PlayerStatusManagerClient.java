// Stand-in for WATUT's com.corosus.watut.PlayerStatusManagerClient (not the real one): each player's WATUT status.
package com.corosus.watut;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class PlayerStatusManagerClient {
    private final Map<UUID, PlayerStatus> statuses = new HashMap<>();

    /** The player's status, created (no GUI, no chat, not idle) on first ask; a session or test edits it. */
    public PlayerStatus getStatus(Player player) {
        return statuses.computeIfAbsent(player.getUUID(), id -> new PlayerStatus());
    }
}

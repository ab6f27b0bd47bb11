// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (not the real class): the
// client's world with its players.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public List<AbstractClientPlayer> players() { return Collections.unmodifiableList(players); }

    public void addPlayer(AbstractClientPlayer player) { players.add(player); }
}

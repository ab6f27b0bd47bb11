// Stand-in for a player as Emotecraft's mixin makes it (not the real one): a client player that can play an emote.
package io.github.kosmx.emotes.main.mixinFunctions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

public class EmotePlayer extends AbstractClientPlayer implements IPlayerEntity {
    /** Id of the emote now playing, null for none; a session or test sets it. */
    public String emote;

    public EmotePlayer(ClientLevel level, String name) {
        super(level, name);
    }

    @Override
    public boolean isPlayingEmote() {
        return emote != null;
    }
}

// Stand-in for Emotecraft's io.github.kosmx.emotes.main.mixinFunctions.IPlayerEntity (not the real one): a player that can play emotes.
package io.github.kosmx.emotes.main.mixinFunctions;

public interface IPlayerEntity {
    boolean isPlayingEmote();
}

// Stand-in for WATUT's com.corosus.watut.PlayerStatus (not the real one): what a player is doing at the keyboard.
package com.corosus.watut;

public class PlayerStatus {
    public PlayerGuiState playerGuiState = PlayerGuiState.NONE;
    public PlayerChatState playerChatState = PlayerChatState.NONE;
    public boolean idle;

    public PlayerGuiState getPlayerGuiState() {
        return playerGuiState;
    }

    public PlayerChatState getPlayerChatState() {
        return playerChatState;
    }

    public boolean isIdle() {
        return idle;
    }

    public enum PlayerGuiState { NONE }

    public enum PlayerChatState { NONE, CHAT_TYPING }
}

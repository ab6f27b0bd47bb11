// Stand-in for WATUT's com.corosus.watut.WatutMod (not the real one): gives the client's player status manager.
package com.corosus.watut;

public final class WatutMod {
    /** The client's status manager; null stands for one not set up yet. */
    public static PlayerStatusManagerClient playerStatusManagerClient = new PlayerStatusManagerClient();

    public static PlayerStatusManagerClient getPlayerStatusManagerClient() {
        return playerStatusManagerClient;
    }
}

// Stand-in for Entity Texture Features' traben.entity_texture_features.features.ETFManager (not the real one): player textures ETF chose.
package traben.entity_texture_features.features;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import traben.entity_texture_features.features.player.ETFPlayerTexture;

public class ETFManager {
    private static final ETFManager INSTANCE = new ETFManager();

    /** ETF's texture per player UUID; a session or test puts them. */
    public final Map<UUID, ETFPlayerTexture> playerTextures = new HashMap<>();

    public static ETFManager getInstance() {
        return INSTANCE;
    }

    /** The player's ETF texture, or null when ETF has none for that player. */
    public ETFPlayerTexture getPlayerTexture(Player player, Identifier vanillaSkin) {
        return player == null ? null : playerTextures.get(player.getUUID());
    }
}

// Stand-in for Entity Texture Features' traben.entity_texture_features.features.player.ETFPlayerTexture (not the real one): one player's skin choice.
package traben.entity_texture_features.features.player;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class ETFPlayerTexture {
    /** The skin ETF renders; null when the vanilla skin is used. */
    public Identifier baseTexture;
    /** Its emissive texture; null for none. */
    public Identifier emissiveTexture;

    public ETFPlayerTexture(Identifier baseTexture, Identifier emissiveTexture) {
        this.baseTexture = baseTexture;
        this.emissiveTexture = emissiveTexture;
    }

    public Identifier getBaseTextureIdentifierOrNullForVanilla(Player player) {
        return baseTexture;
    }

    public Identifier getBaseTextureEmissiveIdentifierOrNullForNone() {
        return emissiveTexture;
    }
}

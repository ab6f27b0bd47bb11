// Stand-in for a player as Spell Engine's mixin makes it (not the real one): a client player that can cast.
package net.spell_engine.internals.casting;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

public class SpellCasterPlayer extends AbstractClientPlayer implements SpellCasterClient {
    /** Id of the spell being cast, null for none; a session or test sets it. */
    public String castingSpell;

    public SpellCasterPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    @Override
    public boolean isCastingSpell() {
        return castingSpell != null;
    }
}

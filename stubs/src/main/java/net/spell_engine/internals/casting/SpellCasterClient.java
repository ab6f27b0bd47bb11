// Stand-in for Spell Engine's net.spell_engine.internals.casting.SpellCasterClient (not the real one): a player that can cast.
package net.spell_engine.internals.casting;

public interface SpellCasterClient {
    boolean isCastingSpell();
}

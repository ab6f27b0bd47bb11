// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (not the real class): a named
// living entity with abilities.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public final String name;
    private final Abilities abilities = new Abilities();

    public Player(Level level, String name) {
        super(level);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Abilities getAbilities() { return abilities; }
}

// Stand-in for Carry On's tschipp.carryon.common.carry.CarryOnDataManager (not the real one): each player's carry data.
package tschipp.carryon.common.carry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class CarryOnDataManager {
    private static final Map<UUID, CarryOnData> DATA = new HashMap<>();

    /** The player's carry data, created empty on first ask; a session or test edits it. */
    public static CarryOnData getCarryData(Player player) {
        return DATA.computeIfAbsent(player.getUUID(), id -> new CarryOnData());
    }
}

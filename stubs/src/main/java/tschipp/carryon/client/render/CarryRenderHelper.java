// Stand-in for Carry On's tschipp.carryon.client.render.CarryRenderHelper (not the real one): size of what a player carries.
package tschipp.carryon.client.render;

import net.minecraft.world.entity.player.Player;
import tschipp.carryon.common.carry.CarryOnDataManager;

public final class CarryRenderHelper {
    public static float getRenderWidth(Player player) {
        return CarryOnDataManager.getCarryData(player).width;
    }
}

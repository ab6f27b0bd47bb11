// Stand-in for Figura's per-avatar permission levels (not the real one).
package org.figuramc.figura.permissions;

import java.util.EnumMap;
import java.util.Map;

public class PermissionPack {
    /** Level per permission; VANILLA_MODEL_EDIT: 1 allowed, 0 denied. */
    public final Map<Permissions, Integer> levels = new EnumMap<>(Map.of(Permissions.VANILLA_MODEL_EDIT, 1));

    public int get(Permissions permission) {
        return levels.getOrDefault(permission, 0);
    }

    public void set(Permissions permission, int level) {
        levels.put(permission, level);
    }
}

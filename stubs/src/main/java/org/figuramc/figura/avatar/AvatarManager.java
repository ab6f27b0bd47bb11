// Stand-in for Figura's org.figuramc.figura.avatar.AvatarManager (not the real one): the avatar loaded per entity.
package org.figuramc.figura.avatar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

public final class AvatarManager {
    /** Loaded avatars by entity UUID; a session or test puts them (see {@link #setAvatar}). */
    public static final Map<UUID, Avatar> avatars = new HashMap<>();

    public static Avatar getAvatar(Entity entity) {
        return entity == null ? null : avatars.get(entity.getUUID());
    }

    /** Loads {@code avatar} for the entity, or unloads with null. */
    public static void setAvatar(Entity entity, Avatar avatar) {
        if (avatar == null) avatars.remove(entity.getUUID());
        else avatars.put(entity.getUUID(), avatar);
    }
}

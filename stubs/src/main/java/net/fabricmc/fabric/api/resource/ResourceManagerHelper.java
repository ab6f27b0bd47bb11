// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.ResourceManagerHelper (not the real one).
package net.fabricmc.fabric.api.resource;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * One helper per pack type. For client resources a listener that reacts to reloads is handed to
 * {@link Minecraft#addReloadListener}, so each resource reload runs it (in registration order).
 */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new HashMap<>();

    private final PackType type;

    private ResourceManagerHelper(PackType type) {
        this.type = type;
    }

    public static ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, ResourceManagerHelper::new);
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        if (type == PackType.CLIENT_RESOURCES && listener instanceof ResourceManagerReloadListener l) {
            Minecraft.getInstance().addReloadListener(l);
        }
    }
}

// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener (not the real one).
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** An identified listener run on the reload with the resource manager. */
public interface SimpleSynchronousResourceReloadListener
        extends IdentifiableResourceReloadListener, ResourceManagerReloadListener {
}

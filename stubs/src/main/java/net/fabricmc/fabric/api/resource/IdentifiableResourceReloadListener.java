// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener (not the real one).
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;

/** A reload listener with an id. */
public interface IdentifiableResourceReloadListener {
    Identifier getFabricId();
}

// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener (not the
// real interface): told of each resource reload.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}

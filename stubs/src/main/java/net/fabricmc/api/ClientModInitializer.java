// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (not the real one).
package net.fabricmc.api;

/** A mod's {@code client} entrypoint; the loader stand-in calls it once after reading fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}

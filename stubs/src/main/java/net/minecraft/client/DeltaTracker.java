// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (not the real class): the frame's partial
// tick, set by the host.
package net.minecraft.client;

public class DeltaTracker {
    /** Fraction of the current tick elapsed at this frame, 0..1. */
    public float partialTick = 1.0f;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}

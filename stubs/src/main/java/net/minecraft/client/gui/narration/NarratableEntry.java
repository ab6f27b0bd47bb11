// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry (not the real interface):
// something the narrator can read (nothing is narrated here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}

// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay (not the real class): what covers
// the game while resources reload.
package net.minecraft.client.gui.screens;

public class Overlay {
}

// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip (not the real class): a widget's
// hover text (not kept: no stand-in shows it).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    public static Tooltip create(Component message) { return new Tooltip(); }
}

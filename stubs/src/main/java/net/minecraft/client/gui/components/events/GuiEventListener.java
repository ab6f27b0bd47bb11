// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener (not the real
// interface): takes mouse input; the defaults ignore it.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseReleased(MouseButtonEvent event) { return false; }

    default boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }

    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }
}

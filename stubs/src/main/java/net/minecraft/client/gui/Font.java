// Stand-in for Minecraft's net.minecraft.client.gui.Font (not the real class): a fixed-width font.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public int width(Component text) { return width(text.getString()); }

    public int width(String text) { return CHAR_WIDTH * text.length(); }
}

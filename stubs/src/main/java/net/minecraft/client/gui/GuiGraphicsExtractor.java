// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor (not the real class): records
// the text and rectangles a screen draws. Colours are ARGB: text with zero alpha is not drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    /** One line per call, e.g. {@code text 10,20 #ffffff Done}. */
    public final List<String> calls = new ArrayList<>();

    public void text(Font font, Component text, int x, int y, int color) {
        if (color >>> 24 == 0) return;
        calls.add(String.format("text %d,%d #%06x %s", x, y, color & 0xFFFFFF, text.getString()));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        calls.add(String.format("fill %d,%d..%d,%d #%08x", x0, y0, x1, y1, color));
    }
}

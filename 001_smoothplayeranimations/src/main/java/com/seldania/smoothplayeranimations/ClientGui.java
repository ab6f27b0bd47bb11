package com.seldania.smoothplayeranimations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen access in one place: the screen now open, opening one, and whether an overlay (the
 * resource reload overlay) shows.
 */
public final class ClientGui {
    private ClientGui() {}

    /** The screen now open, or null while in game. */
    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    /** Opens {@code screen}; null closes to the game. */
    public static void setScreen(Minecraft mc, Screen screen) {
        mc.setScreen(screen);
    }

    /** True while an overlay shows over the game or the screen. */
    public static boolean overlayOpen(Minecraft mc) {
        return mc.getOverlay() != null;
    }
}

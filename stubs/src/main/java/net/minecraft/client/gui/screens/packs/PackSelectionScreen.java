// Stand-in for Minecraft's net.minecraft.client.gui.screens.packs.PackSelectionScreen (not the real
// class): the resource-pack screen (no pack list is shown here).
package net.minecraft.client.gui.screens.packs;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PackSelectionScreen extends Screen {
    public PackSelectionScreen() {
        super(Component.translatable("resourcePack.title"));
    }
}

// Stand-in for Cloth Config's me.shedaniel.clothconfig2.gui.ClothConfigScreen (not the real one).
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A list of config rows with Save and Cancel. Save writes each row back and runs the save action;
 * Cancel or closing discards the edits. Both return to the parent screen.
 * Host-facing: {@link #entries()}, {@link #saveAndClose()}.
 */
@SuppressWarnings("rawtypes")
public class ClothConfigScreen extends Screen {
    private final Screen parent;
    private final List<AbstractConfigListEntry> entries;
    private final Runnable saveAction;

    public ClothConfigScreen(Screen parent, Component title, List<AbstractConfigListEntry> entries, Runnable saveAction) {
        super(title);
        this.parent = parent;
        this.entries = entries;
        this.saveAction = saveAction;
    }

    public List<AbstractConfigListEntry> entries() {
        return entries;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("text.cloth-config.save_and_done"),
                b -> saveAndClose()).bounds(width / 2 + 4, height - 26, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(width / 2 - 154, height - 26, 150, 20).build());
    }

    /** Draws the title and each row, one under the other (a row places and labels its own widgets), then the buttons. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.centeredText(font, title, width / 2, 8, 0xFFFFFF);
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).extractRenderState(g, i, 24 + i * 24, width / 2 - 160, 320, 20, mouseX, mouseY, false, delta);
        }
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    public void saveAndClose() {
        for (AbstractConfigListEntry e : entries) e.save();
        saveAction.run();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}

// Stand-in for Cloth Config's me.shedaniel.clothconfig2.api.AbstractConfigListEntry (not the real one).
package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * One row of a config screen: a named value that can be edited and, on Save, written back through
 * {@link #save()}. Its widgets are {@link #children()}.
 */
public abstract class AbstractConfigListEntry<T> {
    private final Component fieldName;

    protected AbstractConfigListEntry(Component fieldName) {
        this.fieldName = fieldName;
    }

    public Component getFieldName() {
        return fieldName;
    }

    /** Text colour of the row's label (opaque white). */
    public int getPreferredTextColor() {
        return 0xFFFFFFFF;
    }

    public abstract T getValue();

    public abstract Optional<T> getDefaultValue();

    /** Writes the row's current value back to the config object. */
    public abstract void save();

    /** True when the value differs from the one the row was built with. */
    public boolean isEdited() {
        return false;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int index, int y, int x, int entryWidth,
                                   int entryHeight, int mouseX, int mouseY, boolean hovered, float delta) {
    }

    public abstract List<? extends GuiEventListener> children();

    public abstract List<? extends NarratableEntry> narratables();
}

// Stand-in for Cloth Config's me.shedaniel.clothconfig2.gui.entries.EnumListEntry (not the real one).
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** An enum row; its button (and host-facing {@link #cycle()}) steps to the next constant. */
public class EnumListEntry<T extends Enum<T>> extends TooltipListEntry<T> {
    private final T[] values;
    private T value;
    private final Supplier<T> defaultValue;
    private final Consumer<T> saveConsumer;
    private final Button button;

    public EnumListEntry(Component fieldName, Class<T> type, T value, Supplier<T> defaultValue,
                         Consumer<T> saveConsumer) {
        // This row has no tooltip or reset button, unlike Cloth Config's enum row.
        super(fieldName, null);
        this.values = type.getEnumConstants();
        this.value = value;
        this.defaultValue = defaultValue;
        this.saveConsumer = saveConsumer;
        this.button = Button.builder(label(), b -> cycle()).bounds(0, 0, 150, 20).build();
    }

    private Component label() {
        // The label is the constant's toString as literal text here, while Cloth Config translates
        // the name by default.
        return Component.literal(String.valueOf(value));
    }

    /** Host-facing: the next constant (wrapping). */
    public void cycle() {
        value = values[value == null ? 0 : (value.ordinal() + 1) % values.length];
        button.setMessage(label());
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public Optional<T> getDefaultValue() {
        return Optional.ofNullable(defaultValue.get());
    }

    @Override
    public void save() {
        saveConsumer.accept(value);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return List.of(button);
    }

    @Override
    public List<? extends NarratableEntry> narratables() {
        return List.of(button);
    }
}

// Stand-in for Cloth Config's text-field rows (me.shedaniel.clothconfig2.gui.entries; not the real classes).
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * A row edited as text (ints, strings): typing into its box (or host-facing {@link #setText}) parses the
 * text; text that does not parse (null from the parser) keeps the previous value.
 */
public class TextFieldListEntry<T> extends TooltipListEntry<T> {
    private final Function<String, T> parser;
    private T value;
    private final Supplier<T> defaultValue;
    private final Consumer<T> saveConsumer;
    private final EditBox box;

    public TextFieldListEntry(Component fieldName, T value, Function<String, T> parser, Supplier<T> defaultValue,
                              Consumer<T> saveConsumer) {
        super(fieldName, null);
        this.parser = parser;
        this.value = value;
        this.defaultValue = defaultValue;
        this.saveConsumer = saveConsumer;
        this.box = new EditBox(Minecraft.getInstance().font, 0, 0, 150, 20, fieldName);
        box.setMaxLength(256);
        box.setValue(String.valueOf(value));
        box.setResponder(this::setText);
    }

    /** Host-facing: parse {@code text} as the new value. */
    public void setText(String text) {
        T parsed = parser.apply(text);
        if (parsed != null) value = parsed;
    }

    /** An int row clamped to [min, max]. */
    public static TextFieldListEntry<Integer> ofInt(Component name, int value, long min, long max, Supplier<Integer> def,
                                                   Consumer<Integer> save) {
        return new TextFieldListEntry<>(name, value, s -> {
            try {
                return (int) Math.max(min, Math.min(max, Long.parseLong(s.trim())));
            } catch (NumberFormatException e) {
                return null;
            }
        }, def, save);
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
        return List.of(box);
    }

    @Override
    public List<? extends NarratableEntry> narratables() {
        return List.of(box);
    }
}

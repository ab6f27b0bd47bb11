// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton (not the real class): a button
// that steps through a list of values, reporting each new one.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> label;
    private final boolean onlyValue;
    private final OnValueChange<T> onChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, Builder<T> b, OnValueChange<T> onChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = b.values;
        this.label = b.label;
        this.onlyValue = b.onlyValue;
        this.onChange = onChange;
        show(b.initial);
    }

    public static <T> Builder<T> builder(Function<T, Component> label, T initial) { return new Builder<>(label, initial); }

    /** Host-facing: the button's name (shown beside the value unless only the value shows). */
    public Component name() { return name; }

    /** Moves to the next value (wrapping) and reports it. */
    public void onPress() {
        int i = values.indexOf(value);
        show(values.get((i + 1) % values.size()));
        onChange.onValueChange(this, value);
    }

    @Override
    public void onClick(MouseButtonEvent event) { onPress(); }

    private void show(T v) {
        value = v;
        Component text = label.apply(v);
        setMessage(onlyValue ? text : Component.literal(name.getString() + ": " + text.getString()));
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> label;
        private final T initial;
        private List<T> values;
        private boolean onlyValue;

        private Builder(Function<T, Component> label, T initial) {
            this.label = label;
            this.initial = initial;
            this.values = List.of(initial);
        }

        public Builder<T> withValues(T[] values) {
            this.values = List.of(values);
            return this;
        }

        /**
         * This stub ignores the tooltip function, unlike Minecraft, which gives the button the
         * tooltip for its current value.
         */
        public Builder<T> withTooltip(Function<T, Tooltip> tooltips) {
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.onlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onChange) {
            return new CycleButton<>(x, y, width, height, name, this, onChange);
        }
    }
}

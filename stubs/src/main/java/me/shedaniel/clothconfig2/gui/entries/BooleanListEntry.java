// Stand-in for Cloth Config's me.shedaniel.clothconfig2.gui.entries.BooleanListEntry (not the real one).
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** An on/off row; its button (and host-facing {@link #toggle()}) flips the value. */
public class BooleanListEntry extends TooltipListEntry<Boolean> {
    private final AtomicBoolean bool;
    private final Supplier<Boolean> defaultValue;
    private final Consumer<Boolean> saveConsumer;
    private final Button button;

    public BooleanListEntry(Component fieldName, boolean value, Component resetButtonKey,
                            Supplier<Boolean> defaultValue, Consumer<Boolean> saveConsumer,
                            Supplier<Optional<Component[]>> tooltipSupplier, boolean requiresRestart) {
        // The reset key, requiresRestart and tooltip go unused in this stub, while Cloth Config
        // shows a reset button and the tooltip and flags the change as needing a restart.
        super(fieldName, tooltipSupplier);
        this.bool = new AtomicBoolean(value);
        this.defaultValue = defaultValue;
        this.saveConsumer = saveConsumer;
        this.button = Button.builder(label(), b -> toggle()).bounds(0, 0, 150, 20).build();
    }

    private Component label() {
        return Component.translatable("text.cloth-config.boolean.value." + bool.get());
    }

    /** Host-facing: flip the value. */
    public void toggle() {
        bool.set(!bool.get());
        button.setMessage(label());
    }

    @Override
    public Boolean getValue() {
        return bool.get();
    }

    @Override
    public Optional<Boolean> getDefaultValue() {
        return defaultValue == null ? Optional.empty() : Optional.ofNullable(defaultValue.get());
    }

    @Override
    public void save() {
        if (saveConsumer != null) saveConsumer.accept(getValue());
    }

    @Override
    public List<? extends GuiEventListener> children() {
        button.setMessage(label());
        return List.of(button);
    }

    @Override
    public List<? extends NarratableEntry> narratables() {
        return List.of(button);
    }
}

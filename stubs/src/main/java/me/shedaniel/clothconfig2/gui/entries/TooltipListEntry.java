// Stand-in for Cloth Config's me.shedaniel.clothconfig2.gui.entries.TooltipListEntry (not the real one).
package me.shedaniel.clothconfig2.gui.entries;

import java.util.Optional;
import java.util.function.Supplier;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

/** A row with an optional tooltip (lines). */
public abstract class TooltipListEntry<T> extends AbstractConfigListEntry<T> {
    private final Supplier<Optional<Component[]>> tooltipSupplier;

    protected TooltipListEntry(Component fieldName, Supplier<Optional<Component[]>> tooltipSupplier) {
        this(fieldName, tooltipSupplier, false);
    }

    protected TooltipListEntry(Component fieldName, Supplier<Optional<Component[]>> tooltipSupplier,
                               boolean requiresRestart) {
        super(fieldName, requiresRestart);
        this.tooltipSupplier = tooltipSupplier;
    }

    public Optional<Component[]> getTooltip() {
        return tooltipSupplier == null ? Optional.empty() : tooltipSupplier.get();
    }
}

// Stand-in for Cloth Config's me.shedaniel.clothconfig2.gui.entries.TooltipListEntry (not the real one).
package me.shedaniel.clothconfig2.gui.entries;

import java.util.Optional;
import java.util.function.Supplier;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

/** A row with an optional tooltip (lines; no stand-in shows it). */
public abstract class TooltipListEntry<T> extends AbstractConfigListEntry<T> {
    protected TooltipListEntry(Component fieldName, Supplier<Optional<Component[]>> tooltipSupplier) {
        super(fieldName);
    }
}

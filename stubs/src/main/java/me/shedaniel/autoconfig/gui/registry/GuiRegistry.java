// Stand-in for AutoConfig's me.shedaniel.autoconfig.gui.registry.GuiRegistry (not the real one).
package me.shedaniel.autoconfig.gui.registry;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.gui.registry.api.GuiProvider;
import me.shedaniel.autoconfig.gui.registry.api.GuiRegistryAccess;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import me.shedaniel.clothconfig2.gui.entries.EnumListEntry;
import me.shedaniel.clothconfig2.gui.entries.TextFieldListEntry;
import net.minecraft.network.chat.Component;

/**
 * Rows for config fields: the first registered predicate provider matching a field builds its rows;
 * otherwise nested objects (CollapsibleObject/TransitiveObject) are recursed into, and booleans, ints,
 * enums and strings get plain rows. Other fields and {@code Excluded} ones get none.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class GuiRegistry implements GuiRegistryAccess {
    private record PredicateProvider(GuiProvider provider, Predicate<Field> predicate) {}

    private final List<PredicateProvider> predicateProviders = new ArrayList<>();

    public void registerPredicateProvider(GuiProvider provider, Predicate<Field> predicate) {
        predicateProviders.add(new PredicateProvider(provider, predicate));
    }

    /** Rows for every shown field of {@code config}, keys {@code <prefix>.<field>}. */
    public List<AbstractConfigListEntry> rowsOf(String prefix, Object config, Object defaults) {
        List<AbstractConfigListEntry> rows = new ArrayList<>();
        for (Field f : config.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(ConfigEntry.Gui.Excluded.class)) continue;
            f.trySetAccessible();
            rows.addAll(get(prefix + "." + f.getName(), f, config, defaults, this));
        }
        return rows;
    }

    @Override
    public List<AbstractConfigListEntry> get(String i18n, Field field, Object config, Object defaults,
                                             GuiRegistryAccess registry) {
        for (PredicateProvider p : predicateProviders) {
            if (p.predicate().test(field)) return p.provider().get(i18n, field, config, defaults, registry);
        }
        Object value = read(field, config);
        if (field.isAnnotationPresent(ConfigEntry.Gui.CollapsibleObject.class)
                || field.isAnnotationPresent(ConfigEntry.Gui.TransitiveObject.class)) {
            return value == null ? List.of() : rowsOf(i18n, value, read(field, defaults));
        }
        Component name = Component.translatable(i18n);
        Supplier def = () -> read(field, defaults);
        Consumer save = v -> write(field, config, v);
        Class<?> type = field.getType();
        if (type == boolean.class || type == Boolean.class) {
            // Tooltip and Category annotations go unused in this stub, while AutoConfig adds the
            // tooltip and puts the row on its category tab.
            return List.of(new BooleanListEntry(name, Boolean.TRUE.equals(value),
                    Component.translatable("text.cloth-config.reset_value"), def, save, null, false));
        }
        if (type == int.class || type == Integer.class) {
            ConfigEntry.BoundedDiscrete b = field.getAnnotation(ConfigEntry.BoundedDiscrete.class);
            // A BoundedDiscrete int is a clamped text box here, where AutoConfig shows a slider.
            return List.of(TextFieldListEntry.ofInt(name, value == null ? 0 : (Integer) value,
                    b == null ? Integer.MIN_VALUE : b.min(), b == null ? Integer.MAX_VALUE : b.max(), def, save));
        }
        if (type.isEnum()) {
            // EnumHandler is not read here, while AutoConfig shows the DROPDOWN option as a
            // dropdown menu.
            return List.of(new EnumListEntry(name, type, (Enum) value, def, save));
        }
        if (type == String.class) {
            return List.of(new TextFieldListEntry<String>(name, (String) value, s -> s, def, save));
        }
        // Types such as long, float and double get no row in this stub, unlike AutoConfig, which
        // has rows for them.
        return List.of();
    }

    private static Object read(Field f, Object owner) {
        try {
            return owner == null ? null : f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object owner, Object value) {
        try {
            f.set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

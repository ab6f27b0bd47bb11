// Stand-in for Minecraft's net.minecraft.core.Registry (not the real class): values by identifier.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The value's identifier, or null when it is not registered. */
    public Identifier getKey(T value) { return byValue.get(value); }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    /** The value of this identifier, or null. */
    public T get(Identifier id) { return byId.get(id); }
}

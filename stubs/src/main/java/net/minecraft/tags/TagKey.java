// Stand-in for Minecraft's net.minecraft.tags.TagKey (not the real class): a named tag holding its
// members.
package net.minecraft.tags;

import java.util.Collections;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class TagKey<T> {
    private final Identifier location;
    private final Set<T> members = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public TagKey(Identifier location) {
        this.location = location;
    }

    public boolean contains(T value) { return members.contains(value); }

    public void add(T value) { members.add(value); }

    @Override public String toString() { return "#" + location; }
}

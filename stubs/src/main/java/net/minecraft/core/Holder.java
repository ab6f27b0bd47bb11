// Stand-in for Minecraft's net.minecraft.core.Holder (not the real class): a value and its tags.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public record Holder<T>(T value) {
    public boolean is(TagKey<T> tag) { return tag.contains(value); }
}

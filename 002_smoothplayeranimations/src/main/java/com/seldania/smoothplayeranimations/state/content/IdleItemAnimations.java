package com.seldania.smoothplayeranimations.state.content;

import com.seldania.smoothplayeranimations.SmoothAnim;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Idle-with-item content: the standing-still pose for certain held items.
 * Each entry has a one-shot <em>intro</em> (e.g. lifting the flower up to look
 * at it) and a looping <em>idle</em> pose.
 */
public final class IdleItemAnimations {

    public record Entry(Identifier intro, Identifier loop) {
    }

    /**
     * Filled only by the static block below and read-only afterwards. Insertion order is kept.
     */
    private static final Map<Identifier, Entry> TABLE = new LinkedHashMap<>();

    static {
        entry("minecraft:poppy", "idle_item_rose_intro", "idle_item_rose_loop");
    }

    private static void entry(String itemId, String intro, String loop) {
        // An item id that fails to parse is stored under a null key and never matches a held item,
        // so keep keys in ns:path form.
        TABLE.put(Identifier.tryParse(itemId), new Entry(SmoothAnim.id(intro), SmoothAnim.id(loop)));
    }

    /** The idle-with-item pose for a held item, or {@code null} for normal idle. */
    public static Entry forItem(Item item) {
        if (item == null) return null;
        // Items with no entry give null, which callers treat as the plain idle pose.
        return TABLE.get(BuiltInRegistries.ITEM.getKey(item));
    }

    private IdleItemAnimations() {
    }
}

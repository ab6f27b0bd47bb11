// Stand-in for Minecraft's net.minecraft.network.chat.Component (not the real class): a literal text or
// a translation key resolved through the loaded language.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public final class Component {
    private static final Component EMPTY = new Component(null, "");
    private final String key;
    private final String text;

    private Component(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public static Component translatable(String key) { return new Component(key, null); }

    public static Component literal(String text) { return new Component(null, text); }

    public static Component empty() { return EMPTY; }

    /** The plain text: the literal, or the key's translation (the key itself when none). */
    public String getString() { return key == null ? text : Language.getInstance().getOrDefault(key); }

    @Override public String toString() { return getString(); }
}

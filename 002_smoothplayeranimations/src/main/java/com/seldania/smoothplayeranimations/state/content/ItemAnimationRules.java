package com.seldania.smoothplayeranimations.state.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

/**
 * Extensible "this held item plays this animation" table, for swing / hold /
 * use. Matches by item id — exact ({@code ns:path}), prefix
 * ({@code ns:path_*}), suffix ({@code *_path}), or whole namespace
 * ({@code ns:}) — and picks the most specific rule when several match.
 *
 * <p>Rules come from TWO sources, merged into one live list:
 * <ul>
 *   <li>{@code item_animations.json} in every pack that provides it (read on
 *       every reload).</li>
 *   <li>the config panel, re-pushed via {@link #applyConfigRules()}.</li>
 * </ul>
 */
public final class ItemAnimationRules {

    /** What a rule drives: swing, hold, or use. */
    public enum Type {
        SWING,
        HOLD,
        USE
    }

    /** How a rule's item selector matches. */
    public enum MatchKind {
        /** the full {@code ns:path} */
        EXACT,
        /** ids starting with the spec */
        PREFIX,
        /** ids ending with the spec */
        SUFFIX,
        /** any item in the {@code ns} namespace */
        NAMESPACE
    }

    /**
     * One rule. {@code category} is set only for swing rules naming a tool
     * category: it keeps that category's config switch in force. When set,
     * {@code animation} mirrors the category's own spec.
     */
    public record Rule(String spec, MatchKind kind, Type type, Identifier animation, boolean enabled,
                       ToolAnimations.SwingCategory category) {

        /** Simple rules without a category. */
        public Rule(String spec, MatchKind kind, Type type, Identifier animation, boolean enabled) {
            this(spec, kind, type, animation, enabled, null);
        }

        /** match strength: -1 = no match, else higher = more specific (exact beats prefix/suffix beats namespace). */
        int score(String fullId, String namespace) {
            return switch (kind) {
                // Worked scores: exact "minecraft:stick" is 1,000,000. Prefix "mymod:gem_" (10
                // chars) is 1010, so a longer prefix or suffix beats a shorter one. A namespace
                // match is 1.
                case EXACT -> spec.equals(fullId) ? 1_000_000 : -1;
                case PREFIX -> fullId.startsWith(spec) ? 1000 + spec.length() : -1;
                case SUFFIX -> fullId.endsWith(spec) ? 1000 + spec.length() : -1;
                case NAMESPACE -> namespace.equals(spec) ? 1 : -1;
            };
        }
    }

    private static final Identifier FILE = SmoothAnim.id("item_animations.json");

    /**
     * Always replaced whole by an immutable copy, never mutated. A match running during a reload
     * sees either the old list or the new one.
     */
    private static volatile List<Rule> rules = List.of();
    /** Rules from the packs only — kept apart so config changes can re-merge. */
    private static volatile List<Rule> packRules = List.of();

    private ItemAnimationRules() {
    }

    /**
     * Rebuilds the live rule list from the current config snapshot, followed
     * by the pack rules.
     */
    public static void applyConfigRules() {
        List<Rule> cfg = SmoothAnimConfig.get().itemAnims.toRules();
        // Config rules go first. Ties keep the earlier rule, so on an equal score a config rule
        // beats a pack rule.
        List<Rule> merged = new ArrayList<>(cfg.size() + packRules.size());
        merged.addAll(cfg);
        merged.addAll(packRules);
        rules = List.copyOf(merged);
    }

    /**
     * The rule a held {@code stack} uses for {@code type}, or {@code null}
     * when no rule of that type matches.
     */
    public static Rule match(ItemStack stack, Type type) {
        // An empty hand never matches, even a namespace rule.
        if (stack.isEmpty()) return null;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String fullId = id.toString();
        String namespace = id.getNamespace();
        Rule best = null;
        int bestScore = -1;
        for (Rule r : rules) {
            // Only rules of the requested type compete. A HOLD rule never affects swings.
            if (r.type() != type) continue;
            int score = r.score(fullId, namespace);
            // Strictly greater, so between equal scores the first rule in list order wins. For
            // example, a prefix and a suffix of the same length tie this way.
            if (score > bestScore) {
                best = r;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Re-reads {@code item_animations.json} from every pack providing it,
     * then re-merges with the config rules. Malformed files are skipped.
     */
    public static void reload(ResourceManager manager) {
        List<Rule> loaded = new ArrayList<>();
        List<Resource> all;
        try {
            // A failure to list the files counts as no pack files. The config rules are still
            // merged below.
            all = manager.getResourceStack(FILE);
        } catch (Exception e) {
            all = List.of();
        }
        // walk the resource stack from its last entry to its first
        for (int i = all.size() - 1; i >= 0; i--) {
            try (InputStream is = all.get(i).open();
                 Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                // A root that is not an object, or a bad rule element, throws into the catch. The
                // rest of that file is skipped, but rules already added from it stay.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray arr = root.has("rules") ? root.getAsJsonArray("rules") : null;
                if (arr == null) continue;
                for (JsonElement el : arr) {
                    Rule rule = parseRule(el.getAsJsonObject());
                    if (rule != null) loaded.add(rule);
                }
            } catch (Exception e) {
                SmoothAnim.LOGGER.warn("[SmoothAnim] skipping a malformed item_animations.json: {}", e.toString());
            }
        }
        // Must be assigned before applyConfigRules, which reads packRules to build the merged
        // list.
        packRules = List.copyOf(loaded);
        applyConfigRules();
        SmoothAnim.LOGGER.info("[SmoothAnim] loaded {} item-animation rule(s) ({} from packs/jar, {} from the config panel).",
                rules.size(), packRules.size(), rules.size() - packRules.size());

        // an exact rule naming an item this instance doesn't have can never match here
        List<Identifier> unknown = new ArrayList<>();
        // Only exact rules can be checked against the registry. Prefix, suffix and namespace rules
        // are never reported.
        for (Rule r : rules) {
            if (r.kind() != MatchKind.EXACT) continue;
            Identifier id = Identifier.tryParse(r.spec());
            if (id != null && !BuiltInRegistries.ITEM.containsKey(id) && !unknown.contains(id)) unknown.add(id);
        }
        if (!unknown.isEmpty()) {
            SmoothAnim.LOGGER.warn(
                    "[SmoothAnim] {} item-animation rule(s) reference items not present in this instance"
                            + " (typo, or the mod isn't installed) — they will do nothing: {}",
                    unknown.size(), unknown);
        }
    }

    private static Rule parseRule(JsonObject o) {
        String item = str(o, "item");
        if (item == null) return null;
        item = item.trim();

        MatchKind kind;
        String spec;
        // Check order matters. "*_sword" becomes suffix "_sword". "mymod" and "mymod:" both become
        // namespace "mymod". "mymod:gem_*" and "mymod:gem_" both become prefix "mymod:gem_". A
        // lone "*" is suffix "", which matches every item at score 1000.
        if (item.startsWith("*")) { // *_tool
            kind = MatchKind.SUFFIX;
            spec = item.substring(1);
        } else if (!item.contains(":")) { // mymod (bare namespace)
            kind = MatchKind.NAMESPACE;
            spec = item;
        } else if (item.endsWith(":")) { // mymod: (namespace, trailing colon tolerated)
            kind = MatchKind.NAMESPACE;
            spec = item.substring(0, item.length() - 1);
        } else if (item.endsWith("*")) { // mymod:family_*
            kind = MatchKind.PREFIX;
            spec = item.substring(0, item.length() - 1);
        } else if (item.endsWith("_")) { // mymod:family_ (trailing underscore also means prefix)
            kind = MatchKind.PREFIX;
            spec = item;
        } else {
            kind = MatchKind.EXACT;
            spec = item;
            if (Identifier.tryParse(spec) == null) return null; // not a valid ns:path
        }

        String anim = str(o, "animation");
        // omitted/blank animation falls back to the punch animation
        Identifier animId;
        if (anim == null || anim.isBlank()) {
            animId = SmoothAnim.id("punch");
        } else {
            // A bare name like "wave" gets the mod's namespace. A name with a colon is taken as a
            // full id.
            animId = anim.contains(":") ? Identifier.tryParse(anim) : SmoothAnim.id(anim);
            if (animId == null) return null; // bad animation id — drop, don't crash
        }
        Type type = parseType(str(o, "type"));
        // A present but non-boolean "enabled" throws, which drops the rest of the file.
        boolean enabled = !o.has("enabled") || o.get("enabled").getAsBoolean();
        // optional "kind": a swing category, only read for swing rules
        var category = (type == Type.SWING) ? parseKind(str(o, "kind")) : null;
        // A category replaces any "animation" given in the same rule.
        if (category != null) animId = category.spec.animId(); // category rules mirror their category's spec
        return new Rule(spec, kind, type, animId, enabled, category);
    }

    private static ToolAnimations.SwingCategory parseKind(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return ToolAnimations.SwingCategory.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            SmoothAnim.LOGGER.warn("[SmoothAnim] unknown item-animation \"kind\": {} — rule falls back to its animation", s);
            return null;
        }
    }

    private static Type parseType(String s) {
        // Missing or unrecognised types default to swing. "charge" is an alias for use, and
        // matching ignores case.
        if (s == null) return Type.SWING;
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "hold" -> Type.HOLD;
            case "use", "charge" -> Type.USE;
            default -> Type.SWING;
        };
    }

    private static String str(JsonObject o, String key) {
        // Objects, arrays and JSON null count as absent. Numbers and booleans come back as their
        // string form.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }
}

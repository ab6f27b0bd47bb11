package com.seldania.smoothplayeranimations.state.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

/**
 * Per-item animation overrides, loaded from every resource pack's
 * {@code item_animations.json} in this mod's namespace, plus the rules from the in-game
 * settings panel ({@link SmoothAnimConfig#itemAnims}), which come first in the effective list.
 *
 * <p>File shape:
 * <pre>
 * {
 *   "rules": [
 *     { "item": "minecraft:stone_sword", "animation": "heavy_sword_swing", "type": "swing" },
 *     { "item": "minecraft:wooden_spear", "type": "use" },
 *     { "item": "somemod:*", "type": "hold", "enabled": false },
 *     { "item": "somemod:blade_",         "kind": "STAB" },
 *     { "item": "somemod:",               "kind": "SMASH" },
 *     { "item": "*jam",                   "kind": "SLASH" }
 *   ]
 * }
 * </pre>
 *
 * <p>{@code item} matching has four forms, the highest score wins (EXACT = 1_000_000,
 * PREFIX/SUFFIX = 1000 + pattern length, NAMESPACE = 1; ties keep the earlier rule):
 * <ul>
 *   <li>{@code "minecraft:stone_sword"} — EXACT whole item id;</li>
 *   <li>{@code "somemod:blade_"} (ends with {@code "_"}) or {@code "somemod:blade*"} (ends with
 *       {@code "*"}, which is stripped) — PREFIX;</li>
 *   <li>{@code "*sword"} (starts with {@code "*"}) — SUFFIX; {@code "*"} alone matches every
 *       item;</li>
 *   <li>{@code "minecraft:"} (trailing {@code ":"}) or {@code "minecraft"} (no {@code ":"} at
 *       all) — NAMESPACE: a whole mod's items.</li>
 * </ul></p>
 *
 * <p>{@code animation} is an animation id; without a namespace it resolves in this mod's
 * namespace, and it defaults to {@code punch}. {@code type} is {@code swing} (default),
 * {@code hold} or {@code use}/{@code charge}. For a swing rule an optional {@code kind}
 * ({@link ToolAnimations.SwingCategory}) replaces the animation with that category's clip.
 * {@code enabled} defaults to {@code true}.</p>
 */
public final class ItemAnimationRules {

    private static final Identifier FILE = SmoothAnim.id("item_animations.json");

    /**
     * Always replaced as a whole by an unmodifiable copy, never edited in place, so match()
     * iterates a complete old or new list and never a half-built one.
     */
    private static volatile List<Rule> rules = List.of();
    /** Pack/jar rules only — {@link #applyConfigRules} rebuilds {@link #rules} from this plus the config each time. */
    private static volatile List<Rule> packRules = List.of();

    private ItemAnimationRules() {}

    /**
     * Rebuilds the effective rule list — config rules first (so they win every equal-score tie
     * against pack rules), current pack rules after. Called from {@link #reload} and from
     * the config's save listener (real-time settings-panel edits).
     */
    public static void applyConfigRules() {
        // Config rules go first so they win equal-score ties in match().
        List<Rule> cfg = SmoothAnimConfig.get().itemAnims.toRules();
        List<Rule> merged = new ArrayList<>(cfg.size() + packRules.size());
        merged.addAll(cfg);
        merged.addAll(packRules);
        // Published as one unmodifiable snapshot; a concurrent match() keeps reading the previous
        // list until this assignment.
        rules = List.copyOf(merged);
    }

    /** Wires real-time config edits. */
    public static void registerConfigHook() {
        AutoConfig.getConfigHolder(SmoothAnimConfig.class)
                .registerSaveListener((holder, data) -> {
                    // 刚在面板"添加规则"的草稿: 用户没指定 item → 填成当前手持物品, 精确规则,
                    // 且 match 改回 EXACT
                    for (SmoothAnimConfig.ItemRule r : data.itemAnims.rules) {
                        // A blank item is filled from the main hand. With no player or an empty
                        // hand it stays blank and is passed to toRules() as is.
                        if (r.item == null || r.item.isBlank()) {
                            Minecraft mc = Minecraft.getInstance();
                            if (mc != null && mc.player != null && !mc.player.getMainHandItem().isEmpty()) {
                                // Registry key string, e.g. "minecraft:stone_sword".
                                r.item = BuiltInRegistries.ITEM.getKey(mc.player.getMainHandItem().getItem()).toString();
                                r.match = SmoothAnimConfig.MatchMode.EXACT;
                            }
                        }
                    }
                    applyConfigRules();
                    return InteractionResult.PASS;
                });
    }

    public enum Type { SWING, HOLD, USE }

    /**
     * How a rule's {@code item} string matches an item id — score bands are disjoint so more
     * specific wins regardless of registration order:
     * <p>
     * EXACT = 1_000_000 · PREFIX/SUFFIX = 1000+patternLen · NAMESPACE = 1.
     */
    public enum MatchKind { EXACT, PREFIX, SUFFIX, NAMESPACE }

    /**
     * @param spec      the match pattern after the kind prefix/suffix syntax is stripped (for
     *                  EXACT/PREFIX this is the whole id or id prefix; for SUFFIX the id ending;
     *                  for NAMESPACE the bare namespace)
     * @param category  the {@link ToolAnimations.SwingCategory} of a SWING rule, or {@code null}.
     *                  When non-null the {@code animation} was already resolved from it
     *                  (overriding the file's {@code "animation"} field).
     */
    public record Rule(String spec, MatchKind kind, Type type, Identifier animation, boolean enabled,
                       ToolAnimations.SwingCategory category) {
        /** Convenience for the {@code category == null} case. */
        public Rule(String spec, MatchKind kind, Type type, Identifier animation, boolean enabled) {
            this(spec, kind, type, animation, enabled, null);
        }

        int score(String fullId, String namespace) {
            return switch (kind) {
                // Worked scores: PREFIX "minecraft:stone_" (16 chars) gives 1016, SUFFIX "*sword"
                // (spec "sword") gives 1005, and "*" alone (empty spec) gives 1000. A longer
                // pattern therefore beats a shorter one within the same band.
                case EXACT -> spec.equals(fullId) ? 1000000 : -1;
                case PREFIX -> fullId.startsWith(spec) ? 1000 + spec.length() : -1;
                case SUFFIX -> fullId.endsWith(spec) ? 1000 + spec.length() : -1;
                case NAMESPACE -> namespace.equals(spec) ? 1 : -1;
            };
        }
    }

    /**
     * The effect rule matching {@code stack} for {@code type}, or {@code null}. Most-specific rule
     * wins: an EXACT id beats any PREFIX/SUFFIX hit, which beats a NAMESPACE hit.
     */
    public static Rule match(ItemStack stack, Type type) {
        if (stack.isEmpty()) {
            return null;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String fullId = id.toString();
        String namespace = id.getNamespace();
        Rule best = null;
        // A non-matching rule scores -1 and is never picked. The strict ">" means that on a tie
        // the earlier rule in the list is kept.
        int bestScore = -1;
        for (Rule r : rules) {
            // The enabled flag is not checked here, so a disabled rule can still be returned;
            // callers see it through enabled().
            if (r.type() != type) {
                continue;
            }
            int score = r.score(fullId, namespace);
            if (score > bestScore) {
                best = r;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Re-reads the overrides from every pack's {@code item_animations.json}, highest-priority
     * pack first, then puts the user's in-game config rules at the very front.
     */
    public static void reload(ResourceManager manager) {
        List<Rule> loaded = new ArrayList<>();
        List<Resource> all;
        try {
            all = manager.getResourceStack(FILE);
        } catch (Exception e) {
            all = List.of(); // treated like a missing file
        }
        // The stack runs lowest→highest pack priority; walk it highest→lowest so the
        // higher-priority pack's rules come first and win equal-score ties.
        for (int i = all.size() - 1; i >= 0; i--) {
            // Walks from the highest-priority pack down, so its rules come first in the list.
            try (var is = all.get(i).open();
                 Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray arr = root.has("rules") ? root.getAsJsonArray("rules") : null;
                if (arr == null) continue;
                for (JsonElement el : arr) {
                    // If an element is not an object, the exception leaves this file's loop. Rules
                    // already added from this file stay, and the rest of the file is skipped.
                    Rule rule = parseRule(el.getAsJsonObject());
                    if (rule != null) loaded.add(rule);
                }
            } catch (Exception e) {
                // A pack shipping a malformed item_animations.json must not take the whole load
                // down — skip it and move on (other packs' overrides still apply).
                SmoothAnim.LOGGER.warn("[SmoothAnim] skipping a malformed item_animations.json: {}", e.toString());
            }
        }
        // This assignment must precede applyConfigRules(), which merges the current packRules.
        packRules = List.copyOf(loaded);
        // Effective list = config rules (front) + pack rules.
        applyConfigRules();
        SmoothAnim.LOGGER.info("[SmoothAnim] loaded {} item-animation rule(s) ({} from packs/jar, {} from the config panel).",
                rules.size(), packRules.size(), rules.size() - packRules.size());
        // Flag EXACT rules naming an item that isn't registered (typo or missing mod).
        // PREFIX/SUFFIX/NAMESPACE rules may legitimately match nothing → not flagged. De-duped.
        List<Identifier> unknown = new ArrayList<>();
        for (Rule r : rules) {
            if (r.kind() != MatchKind.EXACT) continue;
            // Only EXACT specs are checked. An unparseable spec was already dropped in parseRule,
            // so a null here adds nothing.
            Identifier id = Identifier.tryParse(r.spec());
            if (id != null && !BuiltInRegistries.ITEM.containsKey(id) && !unknown.contains(id)) {
                unknown.add(id);
            }
        }
        if (!unknown.isEmpty()) {
            SmoothAnim.LOGGER.warn("[SmoothAnim] {} item-animation rule(s) reference items not present in this instance (typo, or the mod isn't installed) — they will do nothing: {}",
                    unknown.size(), unknown);
        }
    }

    private static Rule parseRule(JsonObject obj) {
        String item = getString(obj, "item");
        if (item == null) {
            return null;
        }
        item = item.trim();
        MatchKind kind;
        String spec;
        // The order of these checks matters. "*" is tested first, so "*minecraft:x" is a SUFFIX.
        // The no-colon test comes before the PREFIX test, so "blade_" without a colon is a
        // NAMESPACE rule.
        if (item.startsWith("*")) {
            kind = MatchKind.SUFFIX;
            spec = item.substring(1);
        } else if (!item.contains(":")) {
            // Bare namespace → whole-mod coverage ("minecraft").
            kind = MatchKind.NAMESPACE;
            spec = item;
        } else if (item.endsWith(":")) {
            // Same coverage with the "minecraft:" spelling — strip the colon down to the namespace.
            kind = MatchKind.NAMESPACE;
            // "minecraft:" becomes spec "minecraft".
            spec = item.substring(0, item.length() - 1);
        } else if (item.endsWith("*") || item.endsWith("_")) {
            // Both forms mean PREFIX matching: a trailing "*" is stripped, a trailing "_" is kept
            // as part of the prefix.
            kind = MatchKind.PREFIX;
            // "somemod:blade*" becomes "somemod:blade", while "somemod:blade_" keeps its
            // underscore.
            spec = item.endsWith("*") ? item.substring(0, item.length() - 1) : item;
        } else {
            kind = MatchKind.EXACT;
            spec = item;
            // Exact ids get validated now; a malformed one would never match anything.
            if (Identifier.tryParse(spec) == null) {
                return null;
            }
        }
        String anim = getString(obj, "animation");
        // A bare (namespace-less) animation name points into THIS mod.
        Identifier animId;
        if (anim != null && !anim.isBlank()) {
            // An id with a colon is parsed as given. A bare name such as "heavy_sword_swing" goes
            // into this mod's namespace.
            animId = Identifier.tryParse(anim.contains(":") ? anim : SmoothAnim.MOD_ID + ":" + anim);
            if (animId == null) {
                return null; // malformed → skip the rule
            }
        } else {
            animId = SmoothAnim.id("punch"); // default
        }
        Type type = parseType(getString(obj, "type"));
        // `enabled: false` disables the rule. Absent → enabled.
        boolean enabled = !obj.has("enabled") || obj.get("enabled").getAsBoolean();
        // An explicit `kind` on a swing rule picks a category, overriding the `animation` read above.
        ToolAnimations.SwingCategory category = type == Type.SWING ? parseKind(getString(obj, "kind")) : null;
        if (category != null) {
            animId = category.spec.animId();
        }
        return new Rule(spec, kind, type, animId, enabled, category);
    }

    /** Parses the optional {@code "kind"} field into a {@link ToolAnimations.SwingCategory}, or {@code null} (unset/unknown). */
    private static ToolAnimations.SwingCategory parseKind(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            // Case-insensitive and trimmed, so " stab " resolves to STAB.
            return ToolAnimations.SwingCategory.valueOf(text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            SmoothAnim.LOGGER.warn("[SmoothAnim] unknown item-animation \"kind\": {} — rule falls back to its animation", text);
            return null;
        }
    }

    private static Type parseType(String text) {
        if (text == null) {
            return Type.SWING;
        }
        // Case-insensitive but not trimmed. Any unrecognised value, including " hold", falls back
        // to SWING without a warning.
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "hold" -> Type.HOLD;
            case "use", "charge" -> Type.USE;
            default -> Type.SWING;
        };
    }

    private static String getString(JsonObject obj, String key) {
        // An object, array or JSON null under the key counts as absent. Other primitives, such as
        // numbers, come back as their string form.
        return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : null;
    }
}

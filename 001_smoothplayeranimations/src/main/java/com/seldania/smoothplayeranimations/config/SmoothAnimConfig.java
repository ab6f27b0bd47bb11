/*
 * Holds the mod's user settings as an AutoConfig data object that GsonConfigSerializer reads and
 * writes, grouped into general, procedural, animation, tool and item-animation sections.
 * register() has to run first: it registers the class with AutoConfig, keeps the holder's loaded
 * object in INSTANCE and fills in any null groups. get() then returns that object, or a fresh
 * default one if register() never ran, and re-normalizes it on each call. User item rules are
 * stored as plain strings and enums and turned into engine Rule objects by ItemAnims.toRules(),
 * which drops blank or unparseable entries. The nested enums also build the translation keys used
 * for labels and tooltips on the config screen.
 */
package com.seldania.smoothplayeranimations.config;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules.MatchKind;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules.Rule;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules.Type;
import com.seldania.smoothplayeranimations.state.content.ToolAnimations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry.BoundedDiscrete;
import me.shedaniel.autoconfig.annotation.ConfigEntry.Category;
import me.shedaniel.autoconfig.annotation.ConfigEntry.Gui;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

@Config(name = "smoothplayeranimations")
public final class SmoothAnimConfig implements ConfigData {

    @Gui.Tooltip
    public boolean enabled = true;

    @Gui.CollapsibleObject
    public General general = new General();

    @Gui.CollapsibleObject
    public Procedural procedural = new Procedural();

    public static final class General {
        /**
         * The BoundedDiscrete ranges here and below limit the config screen slider only;
         * normalize() does not clamp numbers read from the file, so a hand-edited value outside
         * the range reaches callers unchanged.
         */
        @BoundedDiscrete(min = 0, max = 20)
        @Gui.Tooltip
        public int smoothness = 4;

        @BoundedDiscrete(min = -1000, max = 5000)
        @Gui.Tooltip
        public int modPriority = 100;

        @Gui.Tooltip
        public boolean letOthersControlArms = true;

        @Gui.EnumHandler(option = Gui.EnumHandler.EnumDisplayOption.BUTTON)
        @Gui.Tooltip
        public BcLibrary betterCombatLibrary = BcLibrary.AUTO;
    }

    public enum BcLibrary {
        AUTO, MODERN_PAL, LEGACY_KOSMX
    }

    public static final class Procedural {
        @Gui.Tooltip
        public boolean bodyLean = true;

        @BoundedDiscrete(min = 0, max = 45)
        @Gui.Tooltip
        public int bodyLeanDegrees = 12;

        @Gui.Tooltip
        public boolean bodyJelly = false;

        @BoundedDiscrete(min = 0, max = 100)
        @Gui.Tooltip
        public int bodyJellyStrength = 50;

        @Gui.Tooltip
        public boolean lanternAnimation = true;

        @Gui.Tooltip
        public boolean cemAnimation = true;
    }

    /**
     * TransitiveObject places the fields of ItemAnims directly on the "item_anims" category tab
     * instead of nesting them in a collapsible group.
     */
    @Category("item_anims")
    @Gui.TransitiveObject
    public ItemAnims itemAnims = new ItemAnims();

    public static final class ItemAnims {
        public List<ItemRule> rules = new ArrayList<>();

        /**
         * Builds a fresh list each call, keeping the order of the user's rules. Null entries and
         * entries whose toRule() returns null are skipped, so the result can be shorter. For
         * example, [null, item "", item "minecraft:stick"] yields a single Rule.
         */
        public List<Rule> toRules() {
            ArrayList<Rule> out = new ArrayList<>();
            for (ItemRule r : rules) {
                if (r == null) continue;
                Rule built = r.toRule();
                if (built != null) out.add(built);
            }
            return out;
        }
    }

    public static final class ItemRule {
        public String item = "";
        public MatchMode match = MatchMode.EXACT;
        public RuleType type = RuleType.HOLD;
        public SwingKind swingKind = SwingKind.SWORD;
        public String customClip = "";
        public ClipChoice animation = ClipChoice.DEFAULT_PUNCH;

        /**
         * Null fields are first replaced in place with their defaults, so this call also repairs
         * the stored ItemRule. The item text is then turned into a match spec for the chosen mode,
         * and the rule's type picks how the animation is resolved. Returns null when the rule
         * cannot be built.
         */
        Rule toRule() {
            if (match == null) match = MatchMode.EXACT;
            if (type == null) type = RuleType.HOLD;
            if (animation == null) animation = ClipChoice.DEFAULT_PUNCH;
            if (swingKind == null) swingKind = SwingKind.SWORD;
            if (customClip == null) customClip = "";

            // Surrounding whitespace is ignored, and a missing or blank item makes the whole rule
            // be dropped.
            String it = item == null ? "" : item.trim();
            if (it.isEmpty()) return null;

            MatchKind kind;
            String spec;
            switch (match) {
                case SUFFIX -> {
                    kind = MatchKind.SUFFIX;
                    // Only one leading asterisk is removed, so "*_sword" becomes "_sword" and
                    // "**x" becomes "*x".
                    spec = it.startsWith("*") ? it.substring(1) : it;
                }
                case PREFIX -> {
                    kind = MatchKind.PREFIX;
                    // A trailing wildcard is removed: "minecraft:diamond_*" becomes
                    // "minecraft:diamond_".
                    spec = it.endsWith("*") ? it.substring(0, it.length() - 1) : it;
                }
                case NAMESPACE -> {
                    kind = MatchKind.NAMESPACE;
                    // A trailing colon is removed, so "mymod:" and "mymod" produce the same
                    // namespace spec.
                    spec = it.endsWith(":") ? it.substring(0, it.length() - 1) : it;
                }
                // EXACT and any other mode land here. The text must parse as an Identifier or the
                // rule is dropped, and the spec is stored in its parsed form, so "stick" becomes
                // "minecraft:stick".
                default -> {
                    Identifier rl = Identifier.tryParse(it);
                    if (rl == null) return null;
                    kind = MatchKind.EXACT;
                    spec = rl.toString();
                }
            }

            // SWING rules ignore the animation choice and are resolved from swingKind instead.
            if (type == RuleType.SWING) {
                return swingRule(spec, kind);
            }

            // DEFAULT_PUNCH and VANILLA have no clip and fall back to "punch" in this mod's
            // namespace. The final flag is false only for VANILLA.
            return new Rule(spec, kind, type.engine(),
                    SmoothAnim.id(animation.clip == null ? "punch" : animation.clip), animation != ClipChoice.VANILLA);
        }

        /**
         * Resolves a SWING rule from swingKind. VANILLA and CUSTOM are handled before the category
         * lookup because category() returns null for exactly those two kinds.
         */
        private Rule swingRule(String spec, MatchKind kind) {
            Type engineType = Type.SWING;
            if (swingKind == SwingKind.VANILLA) {
                // Same clip id as the default punch, but with the flag set to false.
                return new Rule(spec, kind, engineType, SmoothAnim.id("punch"), false);
            }
            if (swingKind == SwingKind.CUSTOM) {
                // The custom text is trimmed first, so " my_swing " and "my_swing" resolve to the
                // same id.
                String c = customClip.trim();
                if (c.isEmpty()) return null;
                // A clip with a namespace is parsed whole; without one it is parsed in
                // this mod's namespace. An empty or unparseable clip drops the rule.
                Identifier animId = Identifier.tryParse(c.contains(":") ? c : SmoothAnim.MOD_ID + ":" + c);
                if (animId == null) return null;
                return new Rule(spec, kind, engineType, animId, true);
            }
            // Only PUNCH through SPEAR reach this point, and each of them maps to a non-null
            // category. The clip id comes from the category's spec, and the category itself is
            // passed as an extra argument.
            var category = swingKind.category();
            return new Rule(spec, kind, engineType, category.spec.animId(), true, category);
        }
    }

    /**
     * Each label key is the constant's name in lower case, for example PREFIX gives
     * "smoothplayeranimations.match.prefix" and the tooltip adds ".tooltip". Locale.ROOT keeps the
     * lower-casing the same whatever the system language is.
     */
    public enum MatchMode {
        EXACT, SUFFIX, PREFIX, NAMESPACE;

        public Component label() {
            return Component.translatable("smoothplayeranimations.match." + name().toLowerCase(Locale.ROOT));
        }

        public Component tooltip() {
            return Component.translatable("smoothplayeranimations.match." + name().toLowerCase(Locale.ROOT) + ".tooltip");
        }
    }

    public enum RuleType {
        HOLD, SWING, USE;

        public Component label() {
            return Component.translatable("smoothplayeranimations.trigger." + name().toLowerCase(Locale.ROOT));
        }

        public Component tooltip() {
            return Component.translatable("smoothplayeranimations.trigger." + name().toLowerCase(Locale.ROOT) + ".tooltip");
        }

        /**
         * Maps the config trigger to the engine's Type. SWING is reached through the default
         * branch.
         */
        Type engine() {
            return switch (this) {
                case HOLD -> Type.HOLD;
                case USE -> Type.USE;
                default -> Type.SWING;
            };
        }
    }

    public enum SwingKind {
        PUNCH, SWORD, PICKAXE, AXE, SHOVEL, HOE, TRIDENT, MACE, SPEAR, VANILLA, CUSTOM;

        public Component label() {
            return Component.translatable("smoothplayeranimations.swingkind." + name().toLowerCase(Locale.ROOT));
        }

        public Component tooltip() {
            return Component.translatable("smoothplayeranimations.swingkind." + name().toLowerCase(Locale.ROOT) + ".tooltip");
        }

        /**
         * Returns null for VANILLA and CUSTOM, so a caller must handle those two kinds before it
         * uses the result.
         */
        ToolAnimations.SwingCategory category() {
            return switch (this) {
                case PUNCH -> ToolAnimations.SwingCategory.PUNCH;
                case SWORD -> ToolAnimations.SwingCategory.SWORD;
                case PICKAXE -> ToolAnimations.SwingCategory.PICKAXE;
                case AXE -> ToolAnimations.SwingCategory.AXE;
                case SHOVEL -> ToolAnimations.SwingCategory.SHOVEL;
                case HOE -> ToolAnimations.SwingCategory.HOE;
                case TRIDENT -> ToolAnimations.SwingCategory.TRIDENT;
                case MACE -> ToolAnimations.SwingCategory.MACE;
                case SPEAR -> ToolAnimations.SwingCategory.SPEAR;
                case VANILLA, CUSTOM -> null;
            };
        }
    }

    /**
     * Each constant's clip is a path that toRule() passes to SmoothAnim.id(). A null clip falls
     * back to "punch" in toRule().
     */
    public enum ClipChoice {
        DEFAULT_PUNCH(null),
        VANILLA(null),

        SWORD("tool_sword_swing"),
        PICKAXE("tool_pickaxe_swing"),
        AXE("tool_axe_swing"),
        SHOVEL("tool_shovel_swing"),
        HOE("tool_hoe_swing"),
        TRIDENT_SWING("tool_trident_swing"),
        MACE_SWING("tool_mace_swing"),
        SPEAR_SWING("tool_spear_swing"),

        HOLD_MAP("hold_map"),
        HOLD_CROSSBOW("hold_crossbow"),
        HOLD_LIGHT("hold_light"),
        HOLD_SPEAR("hold_spear"),
        USE_BOW("use_bow"),
        USE_CROSSBOW("use_crossbow"),
        USE_SHIELD("use_shield"),
        TRIDENT_THROW("use_trident_throw"),
        USE_SPEAR("use_spear"),
        SPYGLASS("use_spyglass"),
        TOOT_HORN("toot_horn"),
        EATING("eating"),
        /**
         * DRINKING reuses the "eating" path, so both choices produce the same clip id.
         */
        DRINKING("eating"),
        BRUSH("brush");

        /**
         * Package-private and possibly null; it is read only through toRule(), which supplies the
         * fallback.
         */
        final String clip;

        ClipChoice(String clip) {
            this.clip = clip;
        }

        public Component label() {
            return Component.translatable("smoothplayeranimations.clip." + name().toLowerCase(Locale.ROOT));
        }
    }

    @Gui.CollapsibleObject
    public Animations animations = new Animations();

    public static final class Animations {
        @Gui.Tooltip
        public boolean groundMove = true;

        @Gui.Tooltip
        public boolean sneak = true;

        @Gui.Tooltip
        public boolean jump = true;

        @Gui.Tooltip
        public boolean fall = true;

        @Gui.Tooltip
        public boolean swim = true;

        @Gui.Tooltip
        public boolean elytra = true;

        @Gui.Tooltip
        public boolean climb = true;

        @Gui.Tooltip
        public boolean crawl = true;

        @Gui.Tooltip
        public boolean walkBack = true;

        @Gui.Tooltip
        public boolean stepDown = true;

        @Gui.Tooltip
        public boolean sprintStop = false;

        @Gui.Tooltip
        public boolean idleSpecial = true;

        @Gui.Tooltip
        public boolean heldItemIdle = true;

        @Gui.Tooltip
        public boolean horseRiding = true;

        @Gui.Tooltip
        public boolean boatRiding = true;

        @Gui.Tooltip
        public boolean bounce = true;

        @Gui.Tooltip
        public boolean swapHands = true;
    }

    @Gui.CollapsibleObject
    public Tools tools = new Tools();

    public static final class Tools {
        @Gui.Tooltip
        public boolean punch = true;
        @Gui.Tooltip
        public boolean sword = true;
        @Gui.Tooltip
        public boolean pickaxe = true;
        @Gui.Tooltip
        public boolean axe = true;
        @Gui.Tooltip
        public boolean shovel = true;
        @Gui.Tooltip
        public boolean hoe = true;

        @Gui.Tooltip
        public boolean bow = true;
        @Gui.Tooltip
        public boolean crossbow = true;
        @Gui.Tooltip
        public boolean shield = true;
        @Gui.Tooltip
        public boolean map = false;
        @Gui.Tooltip
        public boolean eating = true;
        @Gui.Tooltip
        public boolean spyglass = true;
        @Gui.Tooltip
        public boolean tootHorn = true;
        @Gui.Tooltip
        public boolean brush = true;
        @Gui.Tooltip
        public boolean tridentThrow = true;

        @Gui.Tooltip
        public boolean tridentAttack = true;

        @Gui.Tooltip
        public boolean mace = false;
        @Gui.Tooltip
        public boolean spear = false;
    }

    /**
     * Hidden from the config screen but still a normal instance field, so it is stored with the
     * rest of the settings.
     */
    @Gui.Excluded
    public boolean emfShieldPersisted = false;

    /**
     * Also hidden from the screen. normalize() replaces a null list with an empty one.
     */
    @Gui.Excluded
    public List<String> emfShieldOwnedIds = new ArrayList<>();

    /**
     * Static fields are not serialized by Gson. This holds the single object that get() hands out.
     */
    @Gui.Excluded
    private static transient SmoothAnimConfig INSTANCE;

    /**
     * Has to run before get() if the settings are to come from the stored file. Registering first
     * is required because getConfigHolder() looks up the holder that AutoConfig.register()
     * created.
     */
    public static void register() {
        AutoConfig.register(SmoothAnimConfig.class, GsonConfigSerializer::new);
        INSTANCE = AutoConfig.getConfigHolder(SmoothAnimConfig.class).getConfig();
        INSTANCE.normalize();
    }

    /**
     * Gson sets a field to null when the JSON contains an explicit null, which would make the
     * group getters throw. Each group is therefore recreated with defaults. This only fills in
     * missing objects: it does not repair the entries inside rules or the numeric ranges.
     */
    private void normalize() {
        if (general == null) general = new General();
        if (procedural == null) procedural = new Procedural();
        if (itemAnims == null) itemAnims = new ItemAnims();
        if (itemAnims.rules == null) itemAnims.rules = new ArrayList<>();
        if (animations == null) animations = new Animations();
        if (tools == null) tools = new Tools();
        if (emfShieldOwnedIds == null) emfShieldOwnedIds = new ArrayList<>();
    }

    public static SmoothAnimConfig get() {
        // If register() has not run, a default object that is not backed by a file is created and
        // kept. A later register() call replaces it.
        if (INSTANCE == null) INSTANCE = new SmoothAnimConfig();
        // Runs on every call; it is idempotent and only allocates when a field has become null.
        INSTANCE.normalize();
        return INSTANCE;
    }
}

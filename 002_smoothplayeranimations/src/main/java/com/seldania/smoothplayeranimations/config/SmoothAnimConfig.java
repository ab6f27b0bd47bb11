package com.seldania.smoothplayeranimations.config;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.cem.EmfCompat;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules;
import com.seldania.smoothplayeranimations.state.content.ToolAnimations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;

/** cloth-config; most sub-objects use collapsible sections, item rules get their own category tab. */
@Config(name = "smoothplayeranimations")
public final class SmoothAnimConfig implements ConfigData {

    @ConfigEntry.Gui.Tooltip public boolean enabled = true;

    @ConfigEntry.Gui.CollapsibleObject public General general = new General();
    @ConfigEntry.Gui.CollapsibleObject public Procedural procedural = new Procedural();

    @ConfigEntry.Category("item_anims")
    @ConfigEntry.Gui.TransitiveObject
    public ItemAnims itemAnims = new ItemAnims();

    @ConfigEntry.Gui.CollapsibleObject public Animations animations = new Animations();
    @ConfigEntry.Gui.CollapsibleObject public Tools tools = new Tools();

    @ConfigEntry.Gui.Excluded
    private static transient SmoothAnimConfig instance;

    /** Registers the config with AutoConfig and hooks the save listener. */
    public static void register() {
        AutoConfig.register(SmoothAnimConfig.class, GsonConfigSerializer::new);
        // Captured once here; later holder reloads only reach this field if they mutate the same
        // holder object.
        instance = AutoConfig.getConfigHolder(SmoothAnimConfig.class).getConfig();
        // Runs on every save from the config screen. Rows are filled first so that
        // applyConfigRules() below already sees the newly filled items.
        AutoConfig.getConfigHolder(SmoothAnimConfig.class).registerSaveListener((holder, cfg) -> {
            // Fill blank item fields from the main-hand item.
            for (ItemRule r : cfg.itemAnims.rules) {
                // Rows that already name an item are never overwritten. A null item counts as
                // blank.
                if (r.item != null && !r.item.isBlank()) continue;
                var mc = Minecraft.getInstance();
                // With no player in a world or an empty main hand, the row stays blank, and
                // toRule() skips it until a later save fills it.
                if (mc != null && mc.player != null && !mc.player.getMainHandItem().isEmpty()) {
                    r.item = BuiltInRegistries.ITEM
                            .getKey(mc.player.getMainHandItem().getItem()).toString();
                    // The registry key is a full namespaced id, so only EXACT matches it as
                    // written.
                    r.match = MatchMode.EXACT;
                }
            }
            // Caches and the shield sync depend on the rules and clips just saved, so they are
            // refreshed after the rules are rebuilt.
            ItemAnimationRules.applyConfigRules();
            PlayerAnimManager.clearLengthCaches();
            EmfCompat.syncPlayerShield();
            return InteractionResult.SUCCESS;
        });
    }

    /** The live configuration instance. */
    public static SmoothAnimConfig get() {
        // Fallback for reads before register() runs. This default object is replaced when
        // register() runs, so changes made to it are not kept.
        if (instance == null) instance = new SmoothAnimConfig();
        return instance;
    }

    // ---- sub-objects ----

    public static final class General {
        @ConfigEntry.BoundedDiscrete(min = 0, max = 20) @ConfigEntry.Gui.Tooltip
        public int smoothness = 4;
        @ConfigEntry.BoundedDiscrete(min = -1000, max = 5000) @ConfigEntry.Gui.Tooltip
        public int modPriority = 100;
        @ConfigEntry.Gui.Tooltip
        public boolean letOthersControlArms = true;
        @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
        @ConfigEntry.Gui.Tooltip
        public BcLibrary betterCombatLibrary = BcLibrary.AUTO;
    }

    public enum BcLibrary { AUTO, MODERN_PAL, LEGACY_KOSMX }

    public static final class Procedural {
        @ConfigEntry.Gui.Tooltip public boolean bodyLean = true;
        @ConfigEntry.BoundedDiscrete(min = 0, max = 45) @ConfigEntry.Gui.Tooltip
        public int bodyLeanDegrees = 12;
        /** Nonlinear torso follow: the body lags and overshoots behind head turns. */
        @ConfigEntry.Gui.Tooltip public boolean bodyJelly = false;
        /** How floppy the torso is: 0 rigid .. 100 very soft (more lag + overshoot/jelly). */
        @ConfigEntry.BoundedDiscrete(min = 0, max = 100) @ConfigEntry.Gui.Tooltip
        public int bodyJellyStrength = 50;
        /** Let Entity Model Features CEM body parts be animated with this mod's clips. */
        @ConfigEntry.Gui.Tooltip public boolean cemAnimation = true;
    }

    /** One user-defined item-animation rule: WHAT item to match and HOW to animate it. The
     *  animation clip is picked from the mod's known on-hand animations ({@link ClipChoice});
     *  SWING rules use {@link SwingKind} instead. Rules with an empty item are skipped; on save,
     *  blank items are filled from the player's main-hand item. */
    public static final class ItemRule {
        /**
         * The expected form depends on match, e.g. "minecraft:stone", "*_sword",
         * "minecraft:diamond_*" or "minecraft".
         */
        public String item = "";                                           // exact id, "*x"/"x*", or namespace
        public MatchMode match = MatchMode.EXACT;                          // how "item" is matched
        public RuleType type = RuleType.HOLD;                             // how it is animated (trigger)
        public SwingKind swingKind = SwingKind.SWORD;                     // swing animation to use, when type = SWING
        public String customClip = "";                                    // custom clip path, used when swingKind = CUSTOM
        /**
         * Used only for HOLD and USE rules. SWING rules take swingKind instead.
         */
        public ClipChoice animation = ClipChoice.DEFAULT_PUNCH;

        /** Resolve this config row to an unbound rule, or null if it has no valid item. */
        ItemAnimationRules.Rule toRule() {
            // A hand-edited JSON file can hold null here. Resetting the row itself means the next
            // save writes the defaults back.
            if (match == null) match = MatchMode.EXACT;
            if (type == null) type = RuleType.HOLD;
            if (animation == null) animation = ClipChoice.DEFAULT_PUNCH;
            if (swingKind == null) swingKind = SwingKind.SWORD;
            if (customClip == null) customClip = "";
            // Whitespace-only items count as empty and yield no rule.
            String it = item == null ? "" : item.trim();
            if (it.isEmpty()) return null;

            ItemAnimationRules.MatchKind kind;
            String spec;
            switch (match) {
                // Strips one leading '*', so "*_sword" becomes "_sword". Text without the star is
                // used as it is.
                case SUFFIX:    kind = ItemAnimationRules.MatchKind.SUFFIX;    spec = it.startsWith("*") ? it.substring(1) : it; break;
                // Strips one trailing '*', so "minecraft:diamond_*" becomes "minecraft:diamond_".
                case PREFIX:    kind = ItemAnimationRules.MatchKind.PREFIX;    spec = it.endsWith("*") ? it.substring(0, it.length() - 1) : it; break;
                // Strips one trailing ':', so "minecraft:" becomes "minecraft".
                case NAMESPACE: kind = ItemAnimationRules.MatchKind.NAMESPACE; spec = it.endsWith(":") ? it.substring(0, it.length() - 1) : it; break;
                case EXACT:
                // Any unlisted mode falls back to exact id matching.
                default:
                    // A string that is not a valid id drops the row. Parsing also normalizes it,
                    // e.g. "stone" becomes "minecraft:stone".
                    Identifier rl = Identifier.tryParse(it);
                    if (rl == null) return null;
                    kind = ItemAnimationRules.MatchKind.EXACT;
                    spec = rl.toString(); // normalized form of the parsed id
                    break;
            }
            // SWING rules ignore animation and are built from swingKind.
            if (type == RuleType.SWING) return swingRule(spec, kind);
            // DEFAULT_PUNCH and VANILLA have no clip and use "punch". The last flag is false only
            // for VANILLA.
            return new ItemAnimationRules.Rule(spec, kind, type.engine(),
                    SmoothAnim.id(animation.clip == null ? "punch" : animation.clip), animation != ClipChoice.VANILLA);
        }

        /** Build a SWING rule: preset tool swing, the unchanged default punch, or a custom clip. */
        private ItemAnimationRules.Rule swingRule(String spec, ItemAnimationRules.MatchKind kind) {
            final ItemAnimationRules.Type SWING = ItemAnimationRules.Type.SWING;
            // Keeps a clip id but passes false, so the vanilla swing is left as it is.
            if (swingKind == SwingKind.VANILLA) return new ItemAnimationRules.Rule(spec, kind, SWING, SmoothAnim.id("punch"), false);
            if (swingKind == SwingKind.CUSTOM) {
                String c = customClip.trim();
                if (c.isEmpty()) return null;
                // A path containing ':' is parsed as a full id, e.g. "othermod:big_swing". Without
                // it, the path goes into this mod's namespace. An unparsable id drops the row.
                Identifier animId = c.contains(":") ? Identifier.tryParse(c) : SmoothAnim.id(c);
                if (animId == null) return null;
                return new ItemAnimationRules.Rule(spec, kind, SWING, animId, true);
            }
            // Never null here: VANILLA and CUSTOM, the only kinds with no category, have already
            // returned above.
            ToolAnimations.SwingCategory cat = swingKind.category();
            return new ItemAnimationRules.Rule(spec, kind, SWING, cat.spec.animId(), true, cat);
        }
    }

    /** How a rule's item string is matched against an item. */
    public enum MatchMode {
        EXACT, SUFFIX, PREFIX, NAMESPACE;
        /**
         * Locale.ROOT keeps keys stable under locales such as Turkish, which lowercase 'I'
         * differently. Renaming a constant changes its lang key and the name stored in saved
         * configs.
         */
        public Component label() { return Component.translatable("smoothplayeranimations.match." + name().toLowerCase(Locale.ROOT)); }
        public Component tooltip() { return Component.translatable("smoothplayeranimations.match." + name().toLowerCase(Locale.ROOT) + ".tooltip"); }
    }

    /** A rule's trigger: HOLD plays while the item is held, SWING when the arm swings,
     *  USE while the item is used. */
    public enum RuleType {
        HOLD, SWING, USE;
        public Component label() { return Component.translatable("smoothplayeranimations.trigger." + name().toLowerCase(Locale.ROOT)); }
        public Component tooltip() { return Component.translatable("smoothplayeranimations.trigger." + name().toLowerCase(Locale.ROOT) + ".tooltip"); }

        /**
         * SWING and any unlisted constant map to the SWING engine type.
         */
        ItemAnimationRules.Type engine() {
            switch (this) {
                case HOLD:  return ItemAnimationRules.Type.HOLD;
                case USE:   return ItemAnimationRules.Type.USE;
                case SWING: default:   return ItemAnimationRules.Type.SWING;
            }
        }
    }

    /** Which swing animation a SWING rule plays. PUNCH through SPEAR are presets from
     *  {@link ToolAnimations}; CUSTOM plays any clip path the user types; VANILLA keeps
     *  vanilla's swing untouched. */
    public enum SwingKind {
        PUNCH, SWORD, PICKAXE, AXE, SHOVEL, HOE, TRIDENT, MACE, SPEAR, VANILLA, CUSTOM;
        public Component label() { return Component.translatable("smoothplayeranimations.swingkind." + name().toLowerCase(Locale.ROOT)); }
        public Component tooltip() { return Component.translatable("smoothplayeranimations.swingkind." + name().toLowerCase(Locale.ROOT) + ".tooltip"); }

        ToolAnimations.SwingCategory category() {
            switch (this) {
                case PUNCH:   return ToolAnimations.SwingCategory.PUNCH;
                case SWORD:   return ToolAnimations.SwingCategory.SWORD;
                case PICKAXE: return ToolAnimations.SwingCategory.PICKAXE;
                case AXE:     return ToolAnimations.SwingCategory.AXE;
                case SHOVEL:  return ToolAnimations.SwingCategory.SHOVEL;
                case HOE:     return ToolAnimations.SwingCategory.HOE;
                case TRIDENT: return ToolAnimations.SwingCategory.TRIDENT;
                case MACE:    return ToolAnimations.SwingCategory.MACE;
                case SPEAR:   return ToolAnimations.SwingCategory.SPEAR;
                // Callers must handle null for these two kinds. swingRule() handles them before
                // calling this.
                case VANILLA: case CUSTOM: default: return null;
            }
        }
    }

    /** The mod's own on-hand animations exposed in the per-item dropdown. Choices with
     *  {@code clip=null} fall back to the punch clip; VANILLA also marks the rule as disabled. */
    public enum ClipChoice {
        // Defaults for newly-added, unconfigured items appear first in the picker.
        DEFAULT_PUNCH(null), VANILLA(null),
        /**
         * Clip names are resolved in this mod's namespace via SmoothAnim.id. Saved configs store
         * the constant name, not the clip.
         */
        SWORD("tool_sword_swing"), PICKAXE("tool_pickaxe_swing"), AXE("tool_axe_swing"),
        SHOVEL("tool_shovel_swing"), HOE("tool_hoe_swing"),
        TRIDENT_SWING("tool_trident_swing"), MACE_SWING("tool_mace_swing"), SPEAR_SWING("tool_spear_swing"),
        HOLD_MAP("hold_map"), HOLD_CROSSBOW("hold_crossbow"), HOLD_LIGHT("hold_light"),
        USE_BOW("use_bow"), USE_CROSSBOW("use_crossbow"), USE_SHIELD("use_shield"),
        TRIDENT_THROW("use_trident_throw"), USE_SPEAR("use_spear"), SPYGLASS("use_spyglass"),
        TOOT_HORN("toot_horn"), EATING("eating"), DRINKING("drinking"), BRUSH("brush");

        /**
         * Null only for DEFAULT_PUNCH and VANILLA.
         */
        final String clip;
        ClipChoice(String clip) { this.clip = clip; }
        /** A translatable name, shown as a lang string (never raw English). */
        public Component label() { return Component.translatable("smoothplayeranimations.clip." + name().toLowerCase(Locale.ROOT)); }
    }

    /**
     * Holds the user's rows in the order shown on the screen.
     */
    public static final class ItemAnims {
        public List<ItemRule> rules = new ArrayList<>();

        /** Resolve the user's rows into engine rules (rows with no valid item are skipped). */
        public List<ItemAnimationRules.Rule> toRules() {
            // Keeps row order. An empty rule list yields an empty result.
            List<ItemAnimationRules.Rule> out = new ArrayList<>();
            for (ItemRule r : rules) {
                ItemAnimationRules.Rule rule = r.toRule();
                // Rows that resolve to null (blank item, bad id, empty or invalid custom clip) are
                // dropped silently.
                if (rule != null) out.add(rule);
            }
            return out;
        }
    }

    public static final class Tools {
        @ConfigEntry.Gui.Tooltip public boolean punch = true;
        @ConfigEntry.Gui.Tooltip public boolean sword = true;
        @ConfigEntry.Gui.Tooltip public boolean pickaxe = true;
        @ConfigEntry.Gui.Tooltip public boolean axe = true;
        @ConfigEntry.Gui.Tooltip public boolean shovel = true;
        @ConfigEntry.Gui.Tooltip public boolean hoe = true;
        @ConfigEntry.Gui.Tooltip public boolean bow = true;
        @ConfigEntry.Gui.Tooltip public boolean crossbow = true;
        @ConfigEntry.Gui.Tooltip public boolean shield = true;
        @ConfigEntry.Gui.Tooltip public boolean map = false;
        @ConfigEntry.Gui.Tooltip public boolean tridentThrow = true;
        @ConfigEntry.Gui.Tooltip public boolean tridentAttack = true;
        @ConfigEntry.Gui.Tooltip public boolean mace = false;
        @ConfigEntry.Gui.Tooltip public boolean spear = false;
    }

    public static final class Animations {
        @ConfigEntry.Gui.Tooltip public boolean groundMove = true;
        @ConfigEntry.Gui.Tooltip public boolean sneak = true;
        @ConfigEntry.Gui.Tooltip public boolean jump = true;
        @ConfigEntry.Gui.Tooltip public boolean fall = true;
        @ConfigEntry.Gui.Tooltip public boolean swim = true;
        @ConfigEntry.Gui.Tooltip public boolean elytra = true;
        @ConfigEntry.Gui.Tooltip public boolean climb = true;
        @ConfigEntry.Gui.Tooltip public boolean crawl = true;
        @ConfigEntry.Gui.Tooltip public boolean walkBack = true;
        @ConfigEntry.Gui.Tooltip public boolean stepDown = true;
        @ConfigEntry.Gui.Tooltip public boolean sprintStop = false;
        @ConfigEntry.Gui.Tooltip public boolean idleSpecial = true;
        @ConfigEntry.Gui.Tooltip public boolean heldItemIdle = true;
        @ConfigEntry.Gui.Tooltip public boolean horseRiding = true;
        @ConfigEntry.Gui.Tooltip public boolean bounce = true;
    }
}

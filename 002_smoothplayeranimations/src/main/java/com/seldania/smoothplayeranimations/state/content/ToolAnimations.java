package com.seldania.smoothplayeranimations.state.content;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.AnimSpec;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Per-tool swing categories. Every category maps to its own animation id
 * ({@code tool_<category>_swing}, or {@code punch} for bare hands / other
 * items), played on the upper layer.
 *
 * <p>Special case: <b>spears</b> (any item path that is {@code spear} or ends
 * in {@code _spear}) use {@link SwingCategory#SPEAR}.
 */
public final class ToolAnimations {

    /** One category and its default animation spec. */
    public enum SwingCategory {
        PUNCH(SmoothAnim.id("punch")),
        SWORD(SmoothAnim.id("tool_sword_swing")),
        PICKAXE(SmoothAnim.id("tool_pickaxe_swing")),
        AXE(SmoothAnim.id("tool_axe_swing")),
        SHOVEL(SmoothAnim.id("tool_shovel_swing")),
        HOE(SmoothAnim.id("tool_hoe_swing")),
        TRIDENT(SmoothAnim.id("tool_trident_swing")),
        MACE(SmoothAnim.id("tool_mace_swing")),
        SPEAR(SmoothAnim.id("tool_spear_swing"));

        public final AnimSpec spec;

        SwingCategory(Identifier id) {
            // Built once when the enum loads. Every category's swing plays on the upper layer.
            spec = AnimSpec.on(id, PlayerAnimManager.Layer.UPPER);
        }
    }

    private ToolAnimations() {
    }

    /**
     * Picks the swing category for a held item. Vanilla {@link ItemTags} cover
     * the standard tools, so any mod that extends the vanilla tags is handled
     * automatically. Anything unrecognised falls back to the generic
     * {@link SwingCategory#PUNCH}.
     */
    public static SwingCategory swingCategoryFor(ItemStack stack) {
        if (stack.isEmpty()) return SwingCategory.PUNCH;
        // Checked before the tags, so a spear-named item that is also in a tool tag still counts
        // as SPEAR.
        if (isSpear(stack)) return SwingCategory.SPEAR;
        // The first matching tag wins, so an item tagged both sword and axe counts as SWORD.
        if (stack.is(ItemTags.SWORDS)) return SwingCategory.SWORD;
        if (stack.is(ItemTags.PICKAXES)) return SwingCategory.PICKAXE;
        if (stack.is(ItemTags.AXES)) return SwingCategory.AXE;
        if (stack.is(ItemTags.SHOVELS)) return SwingCategory.SHOVEL;
        if (stack.is(ItemTags.HOES)) return SwingCategory.HOE;
        // Trident and mace are matched by exact item, so modded lookalikes fall through to PUNCH.
        if (stack.is(Items.TRIDENT)) return SwingCategory.TRIDENT;
        if (stack.is(Items.MACE)) return SwingCategory.MACE;
        return SwingCategory.PUNCH;
    }

    /**
     * The animation to play for a held item: a matching item-animation rule
     * wins (it can also disable the animation outright), else the per-tool
     * category default. Rules carrying a category resolve as that category,
     * with its config toggle in force.
     */
    public static ResolvedSwing resolveSwing(ItemStack stack) {
        var rule = ItemAnimationRules.match(stack, ItemAnimationRules.Type.SWING);
        if (rule != null) {
            // A disabled rule blocks the swing outright, whatever its category. The punch spec is
            // only a placeholder.
            if (!rule.enabled()) return new ResolvedSwing(SwingCategory.PUNCH.spec, SwingCategory.PUNCH.spec.animId(), false);
            if (rule.category() != null) {
                var cat = rule.category();
                // Here enabled comes from the category's config switch, not the rule, so turning
                // that category off also silences this rule.
                return new ResolvedSwing(cat.spec, cat.spec.animId(), swingEnabled(cat));
            }
            // At this point rule.enabled() is always true.
            return new ResolvedSwing(AnimSpec.on(rule.animation(), PlayerAnimManager.Layer.UPPER), rule.animation(), rule.enabled());
        }
        SwingCategory c = swingCategoryFor(stack);
        return new ResolvedSwing(c.spec, c.spec.animId(), swingEnabled(c));
    }

    public record ResolvedSwing(AnimSpec spec, Identifier animation, boolean enabled) {
    }

    /** Whether {@code category} should play its swing at all, per the config. */
    public static boolean swingEnabled(SwingCategory category) {
        var t = SmoothAnimConfig.get().tools;
        // The enum switch has no default, so a new category fails to compile until it is given a
        // config field here.
        return switch (category) {
            case PUNCH -> t.punch;
            case SWORD -> t.sword;
            case PICKAXE -> t.pickaxe;
            case AXE -> t.axe;
            case SHOVEL -> t.shovel;
            case HOE -> t.hoe;
            case TRIDENT -> t.tridentAttack;
            case MACE -> t.mace;
            case SPEAR -> t.spear;
        };
    }

    /** Spears are identified by their registry path, without a mod-id list. */
    private static boolean isSpear(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // Example: "iron_spear" and "spear" match, while "longspear" does not.
        return path.equals("spear") || path.endsWith("_spear");
    }
}

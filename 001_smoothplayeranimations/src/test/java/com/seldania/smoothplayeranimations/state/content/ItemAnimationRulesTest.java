/*
 * Checks how item animation rules are chosen, both in a full session and by loading rule files
 * from test packs straight into ItemAnimationRules. The session path reads the swing clip the
 * upper-body layer plays for a held item, with pack rules and config rules in force. The direct
 * path builds a ResourceManager from packs listed bottom to top and asks match for the best rule
 * for a stack and trigger type.
 */
package com.seldania.smoothplayeranimations.state.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.seldania.smoothplayeranimations.Game;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules.MatchKind;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules.Rule;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules.Type;

import java.nio.file.Path;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rule syntax and scoring of item_animations.json rules. */
class ItemAnimationRulesTest {
    private static final String NS = "smoothplayeranimations:";

    private static Path pack(String name) {
        return Path.of("src/test/resources/anims", name).toAbsolutePath();
    }

    /**
     * Holds the item, swings once and reads the clip on the tick after, then waits ten ticks so
     * the next call starts clear; it returns the clip read before the wait.
     */
    private static String swing(Game game, String item) {
        game.run("hold steve main " + item, "swing steve main", "tick");
        String clip = game.layer("steve", "upper_body");
        game.run("tick 10");
        return clip;
    }

    /** Pack rules (exact over suffix over namespace, whatever their order) and config rules first. */
    @Test
    void packAndConfigRulesPickTheSwing() {
        // The pack lists a namespace rule, then "*_sword", then minecraft:iron_sword.
        Game game = new Game().run("pack " + pack("rules"), "reload", "player steve 0 64 0", "tick 3");
        // Stick matches only the namespace rule, diamond_sword the suffix rule, and iron_sword the
        // exact rule, although the exact rule is listed last.
        assertEquals(NS + "ns_swing", swing(game, "stick"));
        assertEquals(NS + "suffix_swing", swing(game, "diamond_sword"));
        assertEquals(NS + "exact_swing", swing(game, "iron_sword"));
        // A clip name that is no valid id drops its own rule only.
        for (String clip : new String[] {"Heavy Swing", "cfg_swing"}) {
            // Two CUSTOM swing rules for iron_sword are added in order: the first with the clip
            // name "Heavy Swing", the second with cfg_swing.
            SmoothAnimConfig.ItemRule rule = new SmoothAnimConfig.ItemRule();
            rule.item = "iron_sword";
            rule.type = SmoothAnimConfig.RuleType.SWING;
            rule.swingKind = SmoothAnimConfig.SwingKind.CUSTOM;
            rule.customClip = clip;
            SmoothAnimConfig.get().itemAnims.rules.add(rule);
        }
        // The rules take effect through this save, after which cfg_swing outranks the pack's exact
        // iron_sword rule.
        AutoConfig.getConfigHolder(SmoothAnimConfig.class).save();
        assertEquals(NS + "cfg_swing", swing(game, "iron_sword"));
    }

    /**
     * Loads the named test packs, in the order given, straight into the rule table with no
     * session.
     */
    private static void load(String... packs) {
        ItemAnimationRules.reload(new ResourceManager(
                java.util.Arrays.stream(packs).map(p -> new Pack(p, pack(p))).toList()));
    }

    /**
     * Asks for the best rule for a new one-item stack and trigger type; null when none applies.
     */
    private static Rule match(Item item, Type type) {
        return ItemAnimationRules.match(new ItemStack(item), type);
    }

    @Test
    void ruleSyntax() {
        // The first rule's clip "Heavy_Swing" is no valid id: that rule alone is dropped.
        load("rule-syntax");
        // The diamond axe and the wooden hoe match prefix rules; the wooden one's clip keeps its
        // own namespace, other.
        assertEquals(NS + "diamond_prefix", match(Items.DIAMOND_AXE, Type.HOLD).animation().toString());
        assertEquals(MatchKind.PREFIX, match(Items.WOODEN_HOE, Type.HOLD).kind());
        assertEquals("other:wooden_prefix", match(Items.WOODEN_HOE, Type.HOLD).animation().toString());
        // Bread falls to a namespace-wide rule, iron_pickaxe to a suffix rule.
        assertEquals(NS + "whole_mod", match(Items.BREAD, Type.HOLD).animation().toString());
        assertEquals(NS + "pickaxe_suffix", match(Items.IRON_PICKAXE, Type.HOLD).animation().toString());
        // A disabled rule is still returned by match, with enabled false and its clip.
        Rule off = match(Items.DIAMOND_PICKAXE, Type.HOLD);
        assertFalse(off.enabled());
        assertEquals(NS + "punch", off.animation().toString());
        assertEquals(NS + "horn_charge", match(Items.GOAT_HORN, Type.USE).animation().toString());
        // The goat horn rule is for USE only, so a SWING query finds nothing.
        assertNull(match(Items.GOAT_HORN, Type.SWING));
        // This rule names a swing kind rather than a clip: category SHOVEL resolves to
        // tool_shovel_swing.
        Rule kind = match(Items.IRON_SHOVEL, Type.SWING);
        assertEquals(ToolAnimations.SwingCategory.SHOVEL, kind.category());
        assertEquals(NS + "tool_shovel_swing", kind.animation().toString());
        // The wooden shovel's SWING rule resolves to the clip unknown_kind.
        assertEquals(NS + "unknown_kind", match(Items.WOODEN_SHOVEL, Type.SWING).animation().toString());
        // A non-object element ends that file: the rules after it are lost, the ones before stay.
        assertNull(match(Items.STICK, Type.SWING));
    }

    @Test
    void ruleScoring() {
        // rule-top lies above rule-syntax: "*", two iron prefixes, and a bread USE rule both packs have.
        load("rule-syntax", "rule-top");
        // Both packs have a bread USE rule, and the upper pack's top_pack wins.
        assertEquals(NS + "top_pack", match(Items.BREAD, Type.USE).animation().toString());
        // With rule-top loaded, bread's HOLD goes to the '*' rule's any_item instead of whole_mod.
        assertEquals(NS + "any_item", match(Items.BREAD, Type.HOLD).animation().toString());
        // The axe matches both iron prefixes and gets the longer one; the pickaxe now gets
        // iron_prefix rather than pickaxe_suffix.
        assertEquals(NS + "longer_prefix", match(Items.IRON_AXE, Type.HOLD).animation().toString());
        assertEquals(NS + "iron_prefix", match(Items.IRON_PICKAXE, Type.HOLD).animation().toString());
        // The lower pack's disabled diamond_pickaxe rule is still the match over the upper pack's
        // '*' rule.
        assertFalse(match(Items.DIAMOND_PICKAXE, Type.HOLD).enabled());
        // Neither pack's rules, the '*' rule included, cover a bread SWING.
        assertNull(match(Items.BREAD, Type.SWING));
    }
}

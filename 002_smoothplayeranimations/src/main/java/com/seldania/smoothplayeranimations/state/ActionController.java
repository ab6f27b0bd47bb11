package com.seldania.smoothplayeranimations.state;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.anim.AnimSpec;
import com.seldania.smoothplayeranimations.anim.BetterCombatCompat;
import com.seldania.smoothplayeranimations.anim.BoneGroups;
import com.seldania.smoothplayeranimations.anim.MixinAnimCompat;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.state.content.ToolAnimations;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

/**
 * Coordinates the upper-body layer between active item-use / hand-swing actions.
 *
 * Upper-body states:
 * - {@link UpperBodyMode#OURS} — we are playing an upper-body animation.
 * - {@link UpperBodyMode#YIELD} — we are not playing; let another mod drive arms.
 * - {@link UpperBodyMode#FREE} — nobody else either; hand arms to vanilla.
 *
 * Priority within one tick:
 * 1. hand swing (mining / attack)
 * 2. projectile release (bow / trident / crossbow)
 * 3. item-use (bow / crossbow / shield / rules etc.)
 * 4. hold-pose for a charged crossbow
 * 5. per-item hold rules
 * 6. map hold
 * 7. fallback: anyone else driving arms → YIELD, else OURS while holding, else FREE
 */
public final class ActionController {

    /** Ticks a hold animation stays owned after its last refresh. */
    private static final int ATTACK_HOLD_TICKS = 8;

    // ---- resolved asset bindings ------------------------------------------------
    private static final Map<ItemUseAnimation, AnimSpec> USE_ANIMATIONS = new EnumMap<>(ItemUseAnimation.class);

    static {
        // Adding a use animation here also takes it out of the tool-action path, because
        // handleToolSwing treats any key of this map as a charge use.
        var UP = PlayerAnimManager.Layer.UPPER;
        USE_ANIMATIONS.put(ItemUseAnimation.BOW,        AnimSpec.on(SmoothAnim.id("use_bow"),            UP));
        USE_ANIMATIONS.put(ItemUseAnimation.BLOCK,      AnimSpec.on(SmoothAnim.id("use_shield"),         UP));
        USE_ANIMATIONS.put(ItemUseAnimation.CROSSBOW,   AnimSpec.on(SmoothAnim.id("use_crossbow"),       UP));
        USE_ANIMATIONS.put(ItemUseAnimation.TRIDENT,    AnimSpec.on(SmoothAnim.id("use_trident_throw"),  UP));
        USE_ANIMATIONS.put(ItemUseAnimation.SPEAR,      AnimSpec.on(SmoothAnim.id("use_spear"),          UP));
        USE_ANIMATIONS.put(ItemUseAnimation.SPYGLASS,   AnimSpec.on(SmoothAnim.id("use_spyglass"),       UP));
        USE_ANIMATIONS.put(ItemUseAnimation.TOOT_HORN,  AnimSpec.on(SmoothAnim.id("toot_horn"),          UP));
        USE_ANIMATIONS.put(ItemUseAnimation.EAT,        AnimSpec.on(SmoothAnim.id("eating"),             UP));
        USE_ANIMATIONS.put(ItemUseAnimation.DRINK,      AnimSpec.on(SmoothAnim.id("drinking"),           UP));
        USE_ANIMATIONS.put(ItemUseAnimation.BRUSH,      AnimSpec.on(SmoothAnim.id("brush"),              UP));
    }

    // 射出姿势绑定：在「蓄力最低时长达标 & 停止使用」瞬间播短动画。
    // 键按 useAnimation 分桶；crossbow 由「弩已装填 → 未装填」状态变化单独判定。
    private static final Map<ItemUseAnimation, Identifier> RELEASE_ANIMATIONS = new EnumMap<>(ItemUseAnimation.class);
    static {
        // Only bow and trident are released on stop-using; crossbow is detected from its
        // charged-to-empty change in the main hand.
        RELEASE_ANIMATIONS.put(ItemUseAnimation.BOW,          SmoothAnim.id("release_bow"));
        RELEASE_ANIMATIONS.put(ItemUseAnimation.TRIDENT,      SmoothAnim.id("release_trident"));
    }
    private static final Identifier RELEASE_CROSSBOW = SmoothAnim.id("release_crossbow");

    /** 释放短动画占用上半身的固定 tick 数。 */
    private static final int RELEASE_PLAY_TICKS = 6;

    // ---- per-player state args ----------------------------------------------
    private int holdTicks;
    private boolean weHoldUpper;        // true when PlayerAnimManager currently has upper-layer anim from us
    private Identifier currentUseAnim;
    private boolean currentUseMirror;   // 当前上板动画是否 mirror 播放（副手/镜像）
    private boolean miningAnimActive;   // true while hand-swing animation is playing
    private static final Identifier[] SWORD_COMBO = {
            SmoothAnim.id("sword_swing_1"), SmoothAnim.id("sword_swing_2"), SmoothAnim.id("sword_swing_3") };
    private static final Identifier SWORD_RECOVER = SmoothAnim.id("sword_recover");
    private int swingCycle;             // 剑连斩 1→2→3 循环指针（每次新砍推进）
    private int lastSwingTime = -1;     // swingTime 跳变检测 = 一次新砍
    private int recoverTicksLeft;       // 末段回 idle 剩余 tick（>0 期间占用上半身做短回弹）
    private ItemUseAnimation lastUseAction;
    private int chargeTicks;
    private boolean lastCrossbowCharged;
    private ItemStack lastCrossbowStack;
    private int releaseTicksLeft;        // release 短动画播放剩余 tick（>0 时占用上半身）

    /**
     * Passed to playAdditiveAttack for every new tool swing.
     */
    private static final float TOOL_SWING_ATTACK_TICKS = 1.5f;
    /** Tool animations at least this many ticks long get the full exit fade. */
    private static final int FULL_FADE_CYCLE = 10;
    /** Shorter tool animations fade over their length divided by this. */
    private static final int EXIT_FADE_DIVISOR = 5;

    /** Clear every upper-layer ownership bit, fading out our animation if we own one. */
    private void clearUpperOwnership(AbstractClientPlayer player, int fadeTicks) {
        // PlayerAnimManager is only asked to clear when one of our ownership bits is set; the
        // fields below are reset either way.
        if (weHoldUpper || miningAnimActive || currentUseAnim != null) {
            PlayerAnimManager.clearUpper(player, fadeTicks);
        }
        weHoldUpper = false;
        miningAnimActive = false;
        currentUseAnim = null;
        currentUseMirror = false;
        holdTicks = 0;
        // releaseTicksLeft, swingCycle and the charge tracking are not reset here.
        recoverTicksLeft = 0;
    }

    public void forceRelease(AbstractClientPlayer player) {
        // Uses a short fixed fade of 2 ticks rather than the configured smoothness.
        clearUpperOwnership(player, 2);
    }

    /** 状态动画过渡使用配置的平滑度。 */
    private static int actionFade() {
        return SmoothAnimConfig.get().general.smoothness;
    }

    /** 工具/攻击动画的完整退场时长（配置的平滑度）。 */
    private static int toolFade() {
        return SmoothAnimConfig.get().general.smoothness;
    }
    /** Scale the tool exit fade to the baked length of the animation, clamped to [1, full]. */
    private int scaledToolFade(Identifier anim) {
        int full = toolFade();
        // Uses the baked end tick, or 6 when unknown or when anim is null.
        int cycle = anim != null ? PlayerAnimManager.animationEndTick(anim, 6) : 6;
        if (cycle >= FULL_FADE_CYCLE) return full;
        // Example: cycle 6 gives round(1.2) = 1, cycle 8 gives round(1.6) = 2, and cycle 10 or
        // more uses the full fade.
        int scaled = Math.round(cycle / (float) EXIT_FADE_DIVISOR);
        // Never below 1, even when the configured smoothness is 0.
        return Math.max(1, Math.min(full, scaled));
    }

    /**
     * 释放短动画（弓 release_bow / 三叉戟 release_trident / 弩 release_crossbow）。
     * 发射后 player 立即停用，靠 {@link #releaseTicksLeft} 在播放期间占用上半身。
     */
    private UpperBodyMode handleProjectileRelease(AbstractClientPlayer player, boolean staticPose) {
        // While a release plays, keep tracking charge state so the next release edge compares
        // against fresh values.
        if (releaseTicksLeft > 0) { releaseTicksLeft--; updateChargeTracking(player); return UpperBodyMode.OURS; }
        Identifier releaseAnim = null;
        ItemStack main = player.getMainHandItem();
        boolean crossbowChargedNow = isCrossbowCharged(main);
        // Compares last tick's charged flag and stack with now, so this must run before
        // updateChargeTracking overwrites them. Another stack in the hand is no shot.
        if (ActionLogic.crossbowFired(lastCrossbowCharged, crossbowChargedNow, lastCrossbowStack, main,
                main.getItem() instanceof net.minecraft.world.item.CrossbowItem)
                && useActionEnabled(ItemUseAnimation.CROSSBOW)
                && PlayerAnimManager.getAnimation(RELEASE_CROSSBOW) != null) {
            releaseAnim = RELEASE_CROSSBOW;
        }
        // Bow and trident count only after their minimum charge (ActionLogic.minimumReleaseTicks)
        // of the same use action.
        if (releaseAnim == null && !player.isUsingItem() && lastUseAction != null
                && chargeTicks >= ActionLogic.minimumReleaseTicks(lastUseAction == ItemUseAnimation.BOW)) {
            Identifier wanted = RELEASE_ANIMATIONS.get(lastUseAction);
            if (wanted != null && useActionEnabled(lastUseAction)
                    && PlayerAnimManager.getAnimation(wanted) != null) releaseAnim = wanted;
        }
        // Runs whether or not a release fires, so a release edge is seen once.
        updateChargeTracking(player);
        if (releaseAnim != null) {
            PlayerAnimManager.play(player,
                    AnimSpec.on(releaseAnim, PlayerAnimManager.Layer.UPPER), 2, false);
            // The release occupies the upper body for a fixed RELEASE_PLAY_TICKS, regardless of
            // the clip length.
            currentUseAnim = releaseAnim; weHoldUpper = true; releaseTicksLeft = RELEASE_PLAY_TICKS;
            return UpperBodyMode.OURS;
        }
        return null;
    }

    /** 跟踪「当前蓄力动作 + 计数 + 上帧弩装填」，供释放检测用（释放后 player 已停用，状态已丢）。 */
    private void updateChargeTracking(AbstractClientPlayer player) {
        if (player.isUsingItem()) {
            var action = player.getUseItem().getUseAnimation();
            // Switching use action mid-use restarts the count at 1.
            if (action == lastUseAction) chargeTicks++;
            else { lastUseAction = action; chargeTicks = 1; }
        } else { lastUseAction = null; chargeTicks = 0; }
        lastCrossbowCharged = isCrossbowCharged(player.getMainHandItem());
        lastCrossbowStack = player.getMainHandItem();
    }

    private static boolean isCrossbowCharged(ItemStack stack) {
        if (!(stack.getItem() instanceof net.minecraft.world.item.CrossbowItem)) return false;
        var comp = stack.get(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES);
        // A crossbow is charged only when its charged-projectiles component is present and
        // non-empty.
        return comp != null && !comp.isEmpty();
    }

    /**
     * 每 tick 调用：按优先级决定上半身归属并驱动 PlayerAnimManager；返回决策让 hook 置 flag。
     */
    public UpperBodyMode tick(AbstractClientPlayer player, boolean staticPose) {
        // The order of these calls is the priority list in the class comment; the first non-null
        // result wins.
        UpperBodyMode mode;
        if ((mode = handleToolSwing(player, staticPose)) != null) return mode;
        if ((mode = handleProjectileRelease(player, staticPose)) != null) return mode;
        if ((mode = handleItemUse(player, staticPose)) != null) return mode;
        if ((mode = handleCrossbowReady(player, staticPose)) != null) return mode;
        if ((mode = handleHoldRule(player, staticPose)) != null) return mode;
        // No use or hold section claimed the arms, so a leftover use or hold animation is dropped
        // at once, not after the hold countdown.
        if (currentUseAnim != null) releaseIfHolding(player);
        if ((mode = handleMapHold(player, staticPose)) != null) return mode;
        return handleUniversalYield(player);
    }

    /**
     * 「使用」类（蓄力 + hold）统一收尾：有可播上半身动画→（动画或镜像变化时才重播）续期 hold 并 OURS；
     * 无可播→releaseIfHolding，{@code enabled} 时返回 {@code fallbackUnavailable}，否则 YIELD。
     */
    private UpperBodyMode playHoldIfAvailableElse(AbstractClientPlayer player, Identifier anim, boolean offHand,
                                                  boolean staticPose, boolean enabled, UpperBodyMode fallbackUnavailable) {
        if (enabled && anim != null && PlayerAnimManager.getAnimation(anim) != null) {
            // Replays only when the animation or the hand side changes, so a continuing hold is
            // not restarted every tick.
            if (!anim.equals(currentUseAnim) || offHand != currentUseMirror) {
                PlayerAnimManager.play(player, AnimSpec.on(anim, PlayerAnimManager.Layer.UPPER), actionFade(), offHand);
                currentUseAnim = anim; currentUseMirror = offHand; weHoldUpper = true;
            }
            // Refreshed on every call, so releaseIfExpired keeps the hold ATTACK_HOLD_TICKS more
            // ticks after the last refresh.
            holdTicks = ATTACK_HOLD_TICKS;
            return UpperBodyMode.OURS;
        }
        releaseIfHolding(player);
        // A disabled action yields; an enabled one with nothing playable returns the caller's
        // fallback.
        return enabled ? fallbackUnavailable : UpperBodyMode.YIELD;
    }

    // ---- swing section ----
    private UpperBodyMode handleToolSwing(AbstractClientPlayer player, boolean staticPose) {
        boolean swinging = player.swinging;
        boolean offHandSwing = swinging && player.swingingArm == net.minecraft.world.InteractionHand.OFF_HAND;
        // 蓄力类右键（USE_ANIMATIONS 有对应）交给 handleItemUse；只有主手的其它右键使用算作工具动作。
        boolean rightClickIsChargeUse = player.isUsingItem()
                && USE_ANIMATIONS.containsKey(player.getUseItem().getUseAnimation());
        // Off-hand non-charge uses are not tool actions.
        boolean usingMainHand = player.isUsingItem()
                && player.getUsedItemHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                && !rightClickIsChargeUse;

        // 副手挥动按副手物品解析挥动动画，否则按主手物品。
        var swing = ToolAnimations.resolveSwing(
                offHandSwing ? player.getOffhandItem() : player.getMainHandItem());
        AnimSpec swingSpec = swing.spec();
        Identifier ourSwing = swing.animation();
        boolean catEnabled = swing.enabled();

        // 新砍边沿：swingTime 跳回更小 = 新 swing。
        boolean newSwingEdge = swinging && player.swingTime < lastSwingTime;
        // -1 when not swinging, so a swing starting from rest is not an edge; only a restart while
        // still swinging is.
        lastSwingTime = swinging ? player.swingTime : -1;

        // 剑连斩：仅主手挂剑时生效，循环 1→2→3，每次新砍推进指针；副手不参与连斩。
        boolean swordCombo = !offHandSwing
                && ToolAnimations.SwingCategory.SWORD.spec.animId().equals(ourSwing)
                && PlayerAnimManager.getAnimation(SWORD_COMBO[0]) != null;
        if (swordCombo) {
            // Cycles 0→1→2→0; a fresh sword user starts on sword_swing_1.
            if (newSwingEdge) swingCycle = (swingCycle + 1) % SWORD_COMBO.length;
            ourSwing = SWORD_COMBO[swingCycle];
        }
        boolean haveOwnSwing = ourSwing != null && catEnabled
                && PlayerAnimManager.getAnimation(ourSwing) != null;

        // 工具动作 = 正在挥动(swinging) 或 主手非蓄力使用(usingMainHand)。
        boolean toolActing = swinging || usingMainHand;
        // Better Combat 控臂时挥动让给它。
        boolean yieldSwingToBC = BetterCombatCompat.bcOwnsArms(player);

        // Resets any recover countdown, since swinging again cancels the bounce-back.
        if (toolActing && haveOwnSwing && !yieldSwingToBC) {
            recoverTicksLeft = 0;             // 又开砍了，取消回弹
            // 仅当「动画/侧」变化或剑连斩新砍时才重 play。
            if (!miningAnimActive || !ourSwing.equals(currentUseAnim)
                    || offHandSwing != currentUseMirror || (swordCombo && newSwingEdge)) {
                // UPPER 层攻击只覆盖手臂骨骼。
                java.util.Set<String> armsOverride = swingSpec.layer()
                        == PlayerAnimManager.Layer.UPPER ? BoneGroups.parseMask("arms") : null;
                // Only the layer of swingSpec is used; when that is UPPER the override limits it
                // to the arm bones, otherwise it is null.
                PlayerAnimManager.playAdditiveAttack(player, swingSpec.layer(), ourSwing,
                        TOOL_SWING_ATTACK_TICKS, armsOverride, offHandSwing);
                miningAnimActive = true; weHoldUpper = true;
                currentUseAnim = ourSwing;
                currentUseMirror = offHandSwing;
            }
            return UpperBodyMode.OURS;
        }

        // 回弹末段：BC 未控臂 → 倒数占用上半身，归零时清除；BC 控臂 → 立即清除。
        if (recoverTicksLeft > 0) {
            // Returns OURS on every countdown tick, including the tick that reaches 0 and clears.
            if (!yieldSwingToBC) { recoverTicksLeft--; if (recoverTicksLeft == 0) clearUpperOwnership(player, actionFade()); return UpperBodyMode.OURS; }
            // Better Combat owns the arms, so the recover is cut with a 2-tick fade and the later
            // sections decide.
            clearUpperOwnership(player, 2);
        }

        // swing ended: play the sword recover or clear our upper mining animation
        if (miningAnimActive) {
            // 剑段退场 → 播 sword_recover 回 idle；非剑直接清除。
            boolean wasSword = currentUseAnim != null
                    && currentUseAnim.getPath().startsWith("sword_swing_");
            // Sword swings are recognised by the "sword_swing_" path prefix of the current
            // animation.
            if (wasSword && PlayerAnimManager.getAnimation(SWORD_RECOVER) != null) {
                PlayerAnimManager.play(player,
                        AnimSpec.on(SWORD_RECOVER, PlayerAnimManager.Layer.UPPER), actionFade(), false);
                // weHoldUpper stays true while the recover plays, and recoverTicksLeft then drives
                // its end.
                currentUseAnim = SWORD_RECOVER; miningAnimActive = false;
                // 回弹时长取其烘焙长度，缺省 13 tick。
                recoverTicksLeft = PlayerAnimManager.animationEndTick(SWORD_RECOVER, 13);
                return UpperBodyMode.OURS;
            }
            // Non-sword swings fade out over a time scaled to the clip length.
            PlayerAnimManager.clearUpper(player, scaledToolFade(currentUseAnim));
            miningAnimActive = false; weHoldUpper = false; currentUseAnim = null;
        }

        // BC 控臂时工具动作让出。
        if (toolActing && yieldSwingToBC) {
            return UpperBodyMode.YIELD;
        }

        if (swinging && !haveOwnSwing) {
            // No own animation: release our hold once expired; FREE lets vanilla swing play,
            // YIELD when this swing category is disabled.
            releaseIfExpired(player);
            // Our hold is kept until its countdown expires, even while vanilla or another mod
            // swings.
            return catEnabled ? UpperBodyMode.FREE : UpperBodyMode.YIELD;
        }

        return null; // let next section handle release / item-use
    }


    // ---- item-use section ----
    private UpperBodyMode handleItemUse(AbstractClientPlayer player, boolean staticPose) {
        if (!player.isUsingItem()) return null;
        boolean offHand = player.getUsedItemHand() == net.minecraft.world.InteractionHand.OFF_HAND;
        // USE 规则命中优先于 USE_ANIMATIONS。
        var useRule = com.seldania.smoothplayeranimations.state.content.ItemAnimationRules
                .match(player.getUseItem(), com.seldania.smoothplayeranimations.state.content.ItemAnimationRules.Type.USE);
        // A matching USE rule wins over USE_ANIMATIONS, even when the rule is disabled.
        if (useRule != null) {
            // 禁用规则 → 让出
            return playHoldIfAvailableElse(player, useRule.animation(), offHand, staticPose, useRule.enabled(), UpperBodyMode.FREE);
        }
        var action = player.getUseItem().getUseAnimation();
        var spec = USE_ANIMATIONS.get(action);
        Identifier wanted = spec != null ? spec.animId() : null;
        // 无动画可播 → FREE（走 vanilla）；该蓄力被开关禁用 → YIELD。
        return playHoldIfAvailableElse(player, wanted, offHand, staticPose, useActionEnabled(action), UpperBodyMode.FREE);
    }

    // ---- crossbow ready section ----
    /** 弩已装填（主/副手任一）→ hold_crossbow。无动画可播 → YIELD。 */
    private UpperBodyMode handleCrossbowReady(AbstractClientPlayer player, boolean staticPose) {
        boolean crossbowReady = isCrossbowCharged(player.getMainHandItem())
                || isCrossbowCharged(player.getOffhandItem());
        if (!crossbowReady || !useActionEnabled(ItemUseAnimation.CROSSBOW)) return null;
        // Main hand wins when both crossbows are charged; the animation is mirrored only when just
        // the off hand is.
        boolean offHand = !isCrossbowCharged(player.getMainHandItem());
        // enabled is true because the crossbow switch was already checked above.
        return playHoldIfAvailableElse(player, SmoothAnim.id("hold_crossbow"), offHand, staticPose, true, UpperBodyMode.YIELD);
    }

    // ---- per-item 持有规则（主手优先 → 副手）----
    private UpperBodyMode handleHoldRule(AbstractClientPlayer player, boolean staticPose) {
        // Better Combat 控臂时跳过持有规则
        if (BetterCombatCompat.bcOwnsArms(player)) return null;
        var hr = com.seldania.smoothplayeranimations.state.content.ItemAnimationRules
                .match(player.getMainHandItem(), com.seldania.smoothplayeranimations.state.content.ItemAnimationRules.Type.HOLD);
        boolean off = false;
        // The off-hand item is checked only when the main hand has no HOLD rule.
        if (hr == null) {
            hr = com.seldania.smoothplayeranimations.state.content.ItemAnimationRules
                    .match(player.getOffhandItem(), com.seldania.smoothplayeranimations.state.content.ItemAnimationRules.Type.HOLD);
            off = hr != null;
        }
        if (hr == null) return null;
        return playHoldIfAvailableElse(player, hr.animation(), off, staticPose, hr.enabled(), UpperBodyMode.FREE);
    }

    // ---- map hold pose ----
    private UpperBodyMode handleMapHold(AbstractClientPlayer player, boolean staticPose) {
        // Map hold in either hand, only when enabled in the config.
        SmoothAnimConfig.Tools cfgTools = SmoothAnimConfig.get().tools;
        boolean holdingMap = player.getMainHandItem().getItem() instanceof net.minecraft.world.item.MapItem
                || player.getOffhandItem().getItem() instanceof net.minecraft.world.item.MapItem;
        if (holdingMap && cfgTools.map) {
            // Never mirrored, whichever hand holds the map.
            return playHoldIfAvailableElse(player, SmoothAnim.id("hold_map"), false, staticPose, true, UpperBodyMode.YIELD);
        }
        return null;
    }

    // ---- yield guard ----
    private UpperBodyMode handleUniversalYield(AbstractClientPlayer player) {
        boolean yieldCfg = SmoothAnimConfig.get().general.letOthersControlArms;
        // YIELD only when the config allows it and something else drives the arms; both paths run
        // the hold countdown.
        if (yieldCfg && armsOwnedExternally(player)) {
            releaseIfExpired(player);
            return UpperBodyMode.YIELD;
        }
        releaseIfExpired(player);
        return weHoldUpper ? UpperBodyMode.OURS : UpperBodyMode.FREE;
    }

    /** 手臂是否被其他动画层、mixin 动画或 Better Combat 占用。 */
    private static boolean armsOwnedExternally(AbstractClientPlayer player) {
        return PlayerAnimManager.hasOtherActiveLayer(player)
                || MixinAnimCompat.ownsArms(player)
                || BetterCombatCompat.bcOwnsArms(player);
    }

    /** hold 倒计时归零才清除上半身占用。 */
    private void releaseIfExpired(AbstractClientPlayer player) {
        if (!weHoldUpper) return;
        // With holdTicks at 8, the hold is cleared on the ninth call without a refresh.
        if (holdTicks > 0) { holdTicks--; return; }
        clearUpperOwnership(player, actionFade());
    }
    /** 立即清除上半身占用。 */
    private void releaseIfHolding(AbstractClientPlayer player) {
        clearUpperOwnership(player, actionFade());
    }

    /** 各蓄力动作对应的配置开关。 */
    private static boolean useActionEnabled(ItemUseAnimation action) {
        SmoothAnimConfig.Tools t = SmoothAnimConfig.get().tools;
        return switch (action) {
            case BOW     -> t.bow;
            case CROSSBOW -> t.crossbow;
            case BLOCK   -> t.shield;
            case TRIDENT -> t.tridentThrow;
            case SPEAR   -> t.spear;
            // Use actions without a config switch are always enabled.
            default      -> true;   // 其它动作没有开关
        };
    }

}

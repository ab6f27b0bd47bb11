// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (not the real class): body and head
// rotation, held items, item use, arm swing and walk animation, advanced by tick().
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    /** Ticks one arm swing lasts. */
    public static final int SWING_DURATION = 6;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    // Plain state the host sets.
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public boolean climbing;
    public boolean sleeping;
    public boolean fallFlying;
    public final Set<MobEffect> effects = new HashSet<>();

    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private InteractionHand usedHand;
    private InteractionHand swingHand;
    private int swingTime;
    private float attackAnim;
    private float oAttackAnim;

    public LivingEntity(Level level) {
        super(level);
    }

    /** One client tick: rotations, position, walk animation and swing. */
    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.tick();
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update((float) Math.sqrt(dx * dx + dz * dz));
        oAttackAnim = attackAnim;
        if (swingHand != null && ++swingTime >= SWING_DURATION) {
            swingHand = null;
            swingTime = 0;
        }
        attackAnim = (float) swingTime / SWING_DURATION;
        if (hurtTime > 0) hurtTime--;
    }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public ItemStack getMainHandItem() { return mainHand; }

    public ItemStack getOffhandItem() { return offHand; }

    public HumanoidArm getMainArm() { return mainArm; }

    public boolean onClimbable() { return climbing; }

    public boolean isSleeping() { return sleeping; }

    public boolean isFallFlying() { return fallFlying; }

    public boolean hasEffect(MobEffect effect) { return effects.contains(effect); }

    /** Starts using the item in this hand (nothing happens for an empty hand). */
    public void startUsingItem(InteractionHand hand) {
        if (getItemInHand(hand).isEmpty()) return;
        usedHand = hand;
    }

    public void stopUsingItem() {
        usedHand = null;
    }

    public boolean isUsingItem() { return usedHand != null; }

    public ItemStack getUseItem() { return usedHand == null ? ItemStack.EMPTY : getItemInHand(usedHand); }

    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    public boolean isBlocking() { return getUseItem().getUseAnimation() == ItemUseAnimation.BLOCK; }

    /** Starts a swing of this hand, restarting one already past its middle. */
    public void swing(InteractionHand hand) {
        if (swingHand == null || swingTime >= SWING_DURATION / 2) {
            swingHand = hand;
            swingTime = -1;
        }
    }

    public boolean isSwinging() { return swingHand != null; }

    /** The swing under way, or null. */
    public SwingDescription getCurrentSwing() { return swingHand == null ? null : new SwingDescription(swingHand); }

    /** Swing progress 0..1 at this partial tick. */
    public float getSwingAnimation(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0) d += 1.0f;
        return oAttackAnim + d * partialTick;
    }

    public record SwingDescription(InteractionHand hand) {}
}

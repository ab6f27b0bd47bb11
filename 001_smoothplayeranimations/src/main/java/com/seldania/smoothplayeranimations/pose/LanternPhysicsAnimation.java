/*
 * Layered animation that applies LanternPhysics swing to the item bones of hands holding lanterns.
 * tick runs at most once per player tick count and builds a bitmask of which sides hold a lantern.
 * It then either resets everything, when the config is off, no lantern is held, or the supplier
 * returns true, or it advances the physics with the player's position and body yaw. setupAnim
 * stores each frame's partial tick, and get3DTransform uses it to add interpolated pitch and roll,
 * plus an anchor offset, to the matching item bone.
 */
package com.seldania.smoothplayeranimations.pose;

import com.seldania.smoothplayeranimations.anim.Bones;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.function.BooleanSupplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class LanternPhysicsAnimation implements IAnimation {
  /**
   * These are bit flags, so a mask of 3 means lanterns are held in both hands.
   */
  private static final int RIGHT = 1;
  private static final int LEFT = 2;

  private final AbstractClientPlayer player;
  private final BooleanSupplier suppressed;
  private final LanternPhysics physics = new LanternPhysics();
  /**
   * A scratch buffer reused on every bone call so that no arrays are allocated per frame.
   */
  private final float[] anchorCorrection = new float[3];

  /**
   * Starting at MIN_VALUE makes the first tick always run.
   */
  private int lastProcessedTick = Integer.MIN_VALUE;
  private int heldMask;
  private boolean active;
  private float partialTick;

  public LanternPhysicsAnimation(AbstractClientPlayer player, BooleanSupplier suppressed) {
    this.player = player;
    this.suppressed = suppressed;
  }

  @Override
  public boolean isActive() {
    return active;
  }

  @Override
  public void tick(AnimationData data) {
    // This guard matters because LanternPhysics treats a repeated tick number as a gap and would
    // reset the swing.
    if (lastProcessedTick == player.tickCount) {
      return;
    }
    lastProcessedTick = player.tickCount;

    SmoothAnimConfig config = SmoothAnimConfig.get();
    int nextMask = currentHeldMask();
    if (!config.enabled
        || !config.procedural.lanternAnimation
        || nextMask == 0
        || suppressed.getAsBoolean()) {
      reset();
      return;
    }

    // A change in which sides hold lanterns, such as mask 1 becoming 3, restarts the swing from
    // rest.
    if (nextMask != heldMask) {
      physics.reset();
    }
    heldMask = nextMask;
    physics.tick(player.getX(), player.getY(), player.getZ(), player.yBodyRot, player.tickCount);
    active = true;
  }

  @Override
  public void setupAnim(AnimationData data) {
    partialTick = data.getPartialTick();
  }

  @Override
  public void get3DTransform(@NotNull PlayerAnimBone bone) {
    String name = bone.getName();
    int side = itemSide(name);
    boolean right = side == RIGHT;
    // Non-item bones get side 0, so masking with it is always 0 and they return here untouched.
    if (!active || (heldMask & side) == 0) {
      return;
    }

    float pitch = physics.pitch(partialTick);
    float roll = physics.roll(partialTick);
    // The roll's sign is flipped for the left item bone, and the flipped value drives both the
    // rotation and the anchor correction.
    float mirroredRoll = right ? roll : -roll;
    LanternPhysics.fixedAnchorCorrection(pitch, mirroredRoll, anchorCorrection);
    Bones.rotX(bone, Bones.rotX(bone) + pitch);
    Bones.rotZ(bone, Bones.rotZ(bone) + mirroredRoll);
    if (mirroredRoll != 0.0f && Bones.rotY(bone) == 0.0f) {
      // A tiny Y rotation carrying the roll's sign, used when Y is otherwise zero.
      Bones.rotY(bone, Math.copySign(Float.MIN_NORMAL, mirroredRoll));
    }
    // Corrections are scaled by 16 to convert blocks into model pixels. The model's Y takes
    // correction z, and its Z takes the negated correction y.
    Bones.posX(bone, Bones.posX(bone) - 16.0f * anchorCorrection[0]);
    Bones.posY(bone, Bones.posY(bone) + 16.0f * anchorCorrection[2]);
    Bones.posZ(bone, Bones.posZ(bone) - 16.0f * anchorCorrection[1]);
  }

  private static int itemSide(String name) {
    if ("right_item".equals(name) || "rightItem".equals(name)) {
      return RIGHT;
    }
    if ("left_item".equals(name) || "leftItem".equals(name)) {
      return LEFT;
    }
    return 0;
  }

  /**
   * The main arm decides which side the main hand is on. For example, a left-handed player with a
   * lantern in the main hand yields LEFT.
   */
  private int currentHeldMask() {
    boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
    ItemStack mainStack = player.getMainHandItem();
    ItemStack offhandStack = player.getOffhandItem();
    int mask = 0;
    if (LanternItems.isLantern(mainStack)) {
      mask |= mainRight ? RIGHT : LEFT;
    }
    if (LanternItems.isLantern(offhandStack)) {
      mask |= mainRight ? LEFT : RIGHT;
    }
    return mask;
  }

  public void reset() {
    physics.reset();
    heldMask = 0;
    active = false;
    partialTick = 0.0f;
  }
}

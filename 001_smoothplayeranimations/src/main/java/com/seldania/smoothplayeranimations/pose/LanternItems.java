/*
 * Reports whether a stack's item is in the lantern item tag, using a static helper class that
 * cannot be instantiated.
 */
package com.seldania.smoothplayeranimations.pose;

import net.minecraft.tags.BlockItemTags;
import net.minecraft.world.item.ItemStack;

public final class LanternItems {
  private LanternItems() {
  }

  public static boolean isLantern(ItemStack stack) {
    return stack.typeHolder().is(BlockItemTags.LANTERNS.item());
  }
}

// Stand-in for Minecraft's net.minecraft.world.item.ItemUseAnimation (not the real enum): how an item
// is held while used.
package net.minecraft.world.item;

public enum ItemUseAnimation { NONE, EAT, DRINK, BLOCK, BOW, TRIDENT, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, SPEAR }

// Stand-in for Minecraft's net.minecraft.world.InteractionResult (not the real type): plain outcomes.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS, FAIL }

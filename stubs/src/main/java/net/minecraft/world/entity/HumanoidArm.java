// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm (not the real enum).
package net.minecraft.world.entity;

public enum HumanoidArm { RIGHT }

// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (not the real class).
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect SLOW_FALLING = new MobEffect("slow_falling");
}
